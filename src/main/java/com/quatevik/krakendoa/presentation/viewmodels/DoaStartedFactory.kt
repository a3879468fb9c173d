package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData

/**
 *  The current state of DOA sources (running = true, stopped = false)
 */
internal object DoaStartedFactory : () -> MutableLiveData<Boolean> {
    /**
     * Starts false, so sources count as stopped until they are started.
     */
    override fun invoke(): MutableLiveData<Boolean> {
        return MutableLiveData(false)
    }
}
