package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData

/**
 *  Used to determine if the map scalebar is to be shown in metric units.
 */
internal object IsScalebarMetricFactory : () -> MutableLiveData<Boolean> {
    /**
     * Starts true, so the scalebar is metric until a unit is collected.
     */
    override fun invoke(): MutableLiveData<Boolean> {
        return MutableLiveData(true)
    }
}
