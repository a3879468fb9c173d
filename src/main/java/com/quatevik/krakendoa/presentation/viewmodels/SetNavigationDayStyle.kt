package com.quatevik.krakendoa.presentation.viewmodels

/**
 * Changes only the navigation map style, never _currentMapStyle.
 */
internal suspend fun MapViewModel.setNavigationDayStyle() {
    // Update navigation map style for day mode
    _currentNavigationMapStyle.value =
        "mapbox://styles/mapbox/navigation-day-v1"
}
