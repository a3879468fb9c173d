package com.quatevik.krakendoa.presentation.uiModels

import com.mapbox.geojson.Point

/**
 * Empty defaults allow a blank placeholder, and coordinate is null when unknown.
 */
data class SearchPlaceUiModel(
    val name: String = "",
    val description: String = "",
    val coordinate: Point? = null,
)
