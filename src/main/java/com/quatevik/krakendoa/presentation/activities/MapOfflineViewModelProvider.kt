/*
 * Lambda that builds a MapOfflineViewModel from a SavedStateHandle through the application
 * component's factory.
 */
package com.quatevik.krakendoa.presentation.activities

import androidx.lifecycle.SavedStateHandle
import com.quatevik.krakendoa.KrakenApplication
import com.quatevik.krakendoa.presentation.viewmodels.MapOfflineViewModel

internal val MapOfflineViewModelProvider = { it: SavedStateHandle ->
    KrakenApplication.appComponent.mapOfflineViewModelFactory.create(it)
}
