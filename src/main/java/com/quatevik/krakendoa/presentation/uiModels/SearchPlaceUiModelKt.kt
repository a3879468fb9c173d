@file:JvmName("SearchPlaceUiModelKt")

package com.quatevik.krakendoa.presentation.uiModels

import com.mapbox.search.result.SearchResult

fun List<SearchResult>.toSearchPlaceUiModelList() = this.map { searchResult ->
    searchResult.toSearchPlaceUiModel()
}

/**
 * A missing full address becomes an empty description, so description is never null.
 */
private fun SearchResult.toSearchPlaceUiModel(): SearchPlaceUiModel {
    return SearchPlaceUiModel(
        name = this.name,
        description = this.fullAddress.orEmpty(),
        coordinate = this.coordinate
    )
}
