/*
 * Writes each list of SearchPlaceUiModel emitted by the collected flow into the view model's
 * _searchPlaces, so observers see the latest list, including an empty one.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import com.quatevik.krakendoa.presentation.uiModels.SearchPlaceUiModel
import kotlinx.coroutines.flow.FlowCollector

internal class SearchPlacesCollector(
    private val viewModel: MapViewModel
) : FlowCollector<List<SearchPlaceUiModel>> {
    /**
     * Replaces the whole result list; LiveData values must be set on the main thread.
     */
    override suspend fun emit(value: List<SearchPlaceUiModel>) {
        viewModel._searchPlaces.value = value
    }
}
