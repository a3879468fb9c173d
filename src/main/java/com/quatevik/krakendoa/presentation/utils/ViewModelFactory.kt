/*
 * Builds ViewModels from a lambda given the owner's SavedStateHandle; each lazyViewModel wraps the
 * lambda in ViewModelFactory and creates the model on first access, then reuses the one kept in
 * the viewModelStore.
 */
package com.quatevik.krakendoa.presentation.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.savedstate.SavedStateRegistryOwner

class ViewModelFactory<T: ViewModel> (
    savedStateRegistryOwner: SavedStateRegistryOwner,
    private val create: (SavedStateHandle) -> T
) : AbstractSavedStateViewModelFactory(savedStateRegistryOwner, null) {
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // The lambda's T is the class's type, not this method's, so modelClass is ignored; the
        // lazy helpers pass the same T::class, which keeps the cast correct.
        @Suppress("UNCHECKED_CAST")
        return create(handle) as T
    }
}

inline fun <reified T : ViewModel> Fragment.lazyViewModel(noinline create: (SavedStateHandle) -> T) =
    createViewModelLazy(
        viewModelClass = T::class,
        storeProducer = { viewModelStore },
        factoryProducer = { ViewModelFactory(this, create) }
    )

inline fun <reified T : ViewModel> AppCompatActivity.lazyViewModel(noinline create: (SavedStateHandle) -> T) =
    ViewModelLazy(
        viewModelClass = T::class,
        storeProducer = { viewModelStore },
        factoryProducer = { ViewModelFactory(this, create) },
        extrasProducer = { defaultViewModelCreationExtras }
    )
