package com.quatevik.krakendoa.presentation.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy

/**
 * Uses this fragment's own ViewModelStore, so the instance is cleared with the fragment, not
 * shared with its activity.
 */
inline fun <reified T : ViewModel> Fragment.lazyViewModel(noinline create: (SavedStateHandle) -> T) =
    createViewModelLazy(
        viewModelClass = T::class,
        storeProducer = { viewModelStore },
        factoryProducer = { ViewModelFactory(this, create) }
    )

/**
 * Passes the activity's default creation extras along with its store.
 */
inline fun <reified T : ViewModel> AppCompatActivity.lazyViewModel(noinline create: (SavedStateHandle) -> T) =
    ViewModelLazy(
        viewModelClass = T::class,
        storeProducer = { viewModelStore },
        factoryProducer = { ViewModelFactory(this, create) },
        extrasProducer = { defaultViewModelCreationExtras }
    )
