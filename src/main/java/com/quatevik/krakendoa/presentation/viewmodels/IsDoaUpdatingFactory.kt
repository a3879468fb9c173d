package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData

/**
 * The current state of DOA measurement updates.
 */
internal object IsDoaUpdatingFactory : () -> MutableLiveData<Boolean> {
    /**
     * Starts false, so no updates are in progress at creation.
     */
    override fun invoke(): MutableLiveData<Boolean> {
        return MutableLiveData(false)
    }
}
