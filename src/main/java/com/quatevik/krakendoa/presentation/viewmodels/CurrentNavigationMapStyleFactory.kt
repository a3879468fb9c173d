/*
 * Each call builds a separate nullable-String LiveData left unset, so separate instances share no
 * state.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData

/**
 * The currently configured Navigation map style
 */
internal object CurrentNavigationMapStyleFactory : () -> MutableLiveData<String?> {
    override fun invoke(): MutableLiveData<String?> {
        return MutableLiveData()
    }
}
