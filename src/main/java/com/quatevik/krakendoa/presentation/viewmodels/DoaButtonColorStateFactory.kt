/*
 * Each call creates a new LiveData already holding DoaButtonColorState.BLACK, so an observer
 * receives BLACK as soon as it attaches.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import com.quatevik.krakendoa.data.models.DoaButtonColorState

internal object DoaButtonColorStateFactory : () -> MutableLiveData<DoaButtonColorState> {
    override fun invoke(): MutableLiveData<DoaButtonColorState> {
        return MutableLiveData(DoaButtonColorState.BLACK)
    }
}
