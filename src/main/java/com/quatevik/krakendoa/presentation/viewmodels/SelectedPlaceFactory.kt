/*
 * Singleton implementing () -> MutableLiveData<SearchPlaceUiModel>, giving a separate holder for a
 * selected search place on each call.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import com.quatevik.krakendoa.presentation.uiModels.SearchPlaceUiModel

/**
 * No initial value; observers wait until a place is selected.
 */
internal object SelectedPlaceFactory : () -> MutableLiveData<SearchPlaceUiModel> {
    override operator fun invoke() = MutableLiveData<SearchPlaceUiModel>()
}
