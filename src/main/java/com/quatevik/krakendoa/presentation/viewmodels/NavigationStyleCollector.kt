/*
 * Turns each emitted pair of day/night mode and navigation map style into the navigation style the
 * view model shows. The branch is chosen on defaultDispatcher, and each view-model call or
 * LiveData write switches to mainDispatcher first. Satellite, Day and Night call the view model's
 * matching setter, while Auto picks the day or night navigation style URI from the mode and writes
 * it directly to _currentNavigationMapStyle.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import com.quatevik.krakendoa.data.models.DayNightMode
import com.quatevik.krakendoa.data.models.NavigationMapStyle
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class NavigationStyleCollector(private val viewModel: MapViewModel) : FlowCollector<Pair<DayNightMode, NavigationMapStyle>> {
    override suspend fun emit(value: Pair<DayNightMode, NavigationMapStyle>) {
        // The mode only matters when the style is Auto; the fixed styles ignore it.
        val dayNightMode = value.first
        val mapStyle = value.second

        withContext(viewModel.defaultDispatcher) {
            // A NavigationMapStyle outside these four cases reaches the empty else branch and
            // changes nothing.
            when (mapStyle) {
                NavigationMapStyle.Satellite -> {
                    withContext(viewModel.mainDispatcher) { viewModel.setNavigationSatelliteStyle() }
                }
                NavigationMapStyle.Day -> {
                    withContext(viewModel.mainDispatcher) { viewModel.setNavigationDayStyle() }
                }
                NavigationMapStyle.Night -> {
                    withContext(viewModel.mainDispatcher) { viewModel.setNavigationNightStyle() }
                }
                // For example, (Day, Auto) writes the navigation-day-v1 URI, whereas (Day, Night)
                // calls setNavigationNightStyle.
                NavigationMapStyle.Auto -> {
                    // Each mode writes its style once, so observers load the map once.
                    when (dayNightMode) {
                        DayNightMode.Day -> {
                            withContext(viewModel.mainDispatcher) {
                                viewModel._currentNavigationMapStyle.value =
                                    "mapbox://styles/mapbox/navigation-day-v1"
                            }
                        }
                        DayNightMode.Night -> {
                            withContext(viewModel.mainDispatcher) {
                                viewModel._currentNavigationMapStyle.value =
                                    "mapbox://styles/mapbox/navigation-night-v1"
                            }
                        }
                        else -> {
                            withContext(viewModel.mainDispatcher) {
                                // Any DayNightMode other than Day or Night keeps the night style.
                                viewModel._currentNavigationMapStyle.value = "mapbox://styles/mapbox/navigation-night-v1" // default night
                            }
                        }
                    }
                }
                else -> {
                }
            }
        }
    }
}
