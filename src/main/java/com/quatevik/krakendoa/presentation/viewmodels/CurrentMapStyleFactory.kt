/*
 * Each call returns a new nullable-String LiveData that holds no value until one is written.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData

/**
 *  The currently configured map style
 */
internal object CurrentMapStyleFactory : () -> MutableLiveData<String?> {
    override fun invoke(): MutableLiveData<String?> {
        return MutableLiveData()
    }
}
