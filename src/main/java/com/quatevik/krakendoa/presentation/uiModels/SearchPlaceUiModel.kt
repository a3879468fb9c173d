/*
 * Converts search results into a plain display model of name, address line and optional point,
 * keeping the original list order.
 */
package com.quatevik.krakendoa.presentation.uiModels

import com.mapbox.geojson.Point
import com.mapbox.search.result.SearchResult

data class SearchPlaceUiModel(
    val name: String = "",
    val description: String = "",
    val coordinate: Point? = null,
)

fun List<SearchResult>.toSearchPlaceUiModelList() = this.map { searchResult ->
    searchResult.toSearchPlaceUiModel()
}

private fun SearchResult.toSearchPlaceUiModel(): SearchPlaceUiModel {
    return SearchPlaceUiModel(
        name = this.name,
        description = this.fullAddress.orEmpty(),
        coordinate = this.coordinate
    )
}
