/*
 * Turns each (day/night mode, map style) pair that a flow emits into a Mapbox style URI stored in
 * the view model's current map style state. Fixed styles each map to one URI. Auto follows the
 * day/night mode, and it also checks the style already shown and whether the device is offline.
 * The collector reads and writes the view model's state, dispatchers and connectivity repository
 * directly.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import com.quatevik.krakendoa.data.models.DayNightMode
import com.quatevik.krakendoa.data.models.MapStyle

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

// Maps the (day/night mode, chosen map style) pair onto the current map style URI
internal class MapStyleCollector(
    private val viewModel: MapViewModel
) : FlowCollector<Pair<DayNightMode, MapStyle>> {

    override suspend fun emit(value: Pair<DayNightMode, MapStyle>) {
        val (mode, style) = value
        with(viewModel) {
            // The state is written on mainDispatcher, entered from inside the default dispatcher.
            withContext(defaultDispatcher) {
                // Any MapStyle not listed here leaves the current style unchanged.
                when (style) {
                    MapStyle.Day -> withContext(mainDispatcher) { _currentMapStyle.value = "mapbox://styles/mapbox/streets-v12" }
                    MapStyle.Night -> withContext(mainDispatcher) { _currentMapStyle.value = "mapbox://styles/mapbox/traffic-night-v2" }
                    MapStyle.Outdoors -> withContext(mainDispatcher) { _currentMapStyle.value = "mapbox://styles/mapbox/outdoors-v12" }
                    MapStyle.Satellite -> withContext(mainDispatcher) { _currentMapStyle.value = "mapbox://styles/mapbox/satellite-streets-v12" } // Set satellite street map style
                    //Dynamic styles
                    MapStyle.Auto -> {
                        // Any mode other than Day or Night leaves the style as it is.
                        when (mode) {
                            // While offline, keep the style that is already shown
                            DayNightMode.Day -> withContext(mainDispatcher) {
                                // For example, if Day arrives while the night URI is shown and the
                                // device is offline, the night URI stays. If the device is online,
                                // the style becomes streets.
                                if (_currentMapStyle.value == "mapbox://styles/mapbox/traffic-night-v2" && connectivityRepository.isDeviceOffline()) {
                                    _currentMapStyle.value = "mapbox://styles/mapbox/traffic-night-v2"
                                } else
                                    _currentMapStyle.value = "mapbox://styles/mapbox/streets-v12"
                            }

                            DayNightMode.Night -> withContext(mainDispatcher) {
                                // This mirrors the Day case: the streets URI is kept only when it
                                // is already shown and the device is offline.
                                if (_currentMapStyle.value == "mapbox://styles/mapbox/streets-v12" && connectivityRepository.isDeviceOffline()) {
                                    _currentMapStyle.value = "mapbox://styles/mapbox/streets-v12"
                                } else
                                    _currentMapStyle.value = "mapbox://styles/mapbox/traffic-night-v2"
                            }

                            else -> {}
                        }
                    }
                    else -> { }
                }
            }
        }
    }
}
