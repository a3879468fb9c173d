package com.quatevik.krakendoa.presentation.viewmodels

/**
 * Changes only the navigation map style, never _currentMapStyle.
 */
internal suspend fun MapViewModel.setNavigationSatelliteStyle() {
    _currentNavigationMapStyle.value =
        "mapbox://styles/mapbox/satellite-streets-v12"
    // Set satellite street map style
}
