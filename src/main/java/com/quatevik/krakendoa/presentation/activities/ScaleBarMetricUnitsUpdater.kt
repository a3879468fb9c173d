/*
 * Switches a map view's scale bar between metric and non-metric units each time it is invoked with
 * a flag.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.scalebar.scalebar

class ScaleBarMetricUnitsUpdater(private val view: MapView) : Function1<Boolean, Unit> {
    override fun invoke(useMetricUnits: Boolean) {
        view.scalebar.updateSettings {
            metricUnits = useMetricUnits
        }
    }
}
