package com.quatevik.krakendoa.presentation.utils

import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Builds any ViewModel through the given lambda, which receives the SavedStateHandle.
 */
class ViewModelFactory<T: ViewModel> (
    savedStateRegistryOwner: SavedStateRegistryOwner,
    private val create: (SavedStateHandle) -> T
) : AbstractSavedStateViewModelFactory(savedStateRegistryOwner, null) {
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // The unchecked cast ignores modelClass, so a mismatched request throws ClassCastException
        // at the caller.
        @Suppress("UNCHECKED_CAST")
        return create(handle) as T
    }
}
