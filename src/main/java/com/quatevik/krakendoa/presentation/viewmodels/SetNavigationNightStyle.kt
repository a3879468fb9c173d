package com.quatevik.krakendoa.presentation.viewmodels

/**
 * Changes only the navigation map style, never _currentMapStyle.
 */
internal suspend fun MapViewModel.setNavigationNightStyle() {
    // Set navigation map style for night mode
    _currentNavigationMapStyle.value =
        "mapbox://styles/mapbox/navigation-night-v1"
}
