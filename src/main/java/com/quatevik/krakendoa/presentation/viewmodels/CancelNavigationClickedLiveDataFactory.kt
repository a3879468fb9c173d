/*
 * Creates, on each call, a new Boolean LiveData whose starting value is false.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData

internal object CancelNavigationClickedLiveDataFactory : () -> MutableLiveData<Boolean> {
    override fun invoke(): MutableLiveData<Boolean> {
        return MutableLiveData(false)
    }
}
