/*
 * Singleton implementing () -> MutableLiveData<Boolean>, giving a fresh holder for the
 * navigation-started flag on each call.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData

/**
 * Seeded false so the timer collector's non-null read of it holds.
 */
internal object NavigationStartedFactory : () -> MutableLiveData<Boolean> {
    override operator fun invoke() = MutableLiveData(false)
}
