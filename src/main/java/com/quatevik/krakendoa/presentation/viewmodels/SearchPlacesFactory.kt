/*
 * Singleton implementing () -> MutableLiveData<List<SearchPlaceUiModel>>, giving a separate holder
 * for search results on each call, so no two callers share one.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import com.quatevik.krakendoa.presentation.uiModels.SearchPlaceUiModel

/**
 * Starts as an empty list rather than unset, so observers get a list at once.
 */
internal object SearchPlacesFactory : () -> MutableLiveData<List<SearchPlaceUiModel>> {
    override operator fun invoke() = MutableLiveData<List<SearchPlaceUiModel>>(emptyList())
}
