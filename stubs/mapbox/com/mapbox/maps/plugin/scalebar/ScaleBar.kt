// Stand-in for the Mapbox Maps SDK scale bar plugin (not served by any registry here): the MapView's scale bar, which only keeps its settings.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentPlugin
import com.mapbox.maps.plugin.OrnamentSettings

class ScaleBarSettings private constructor() {
    class Builder : OrnamentSettings() {
        var metricUnits = true
            @JvmSynthetic set

        fun setMetricUnits(metricUnits: Boolean) = apply { this.metricUnits = metricUnits }
    }
}

val MapView.scalebar: OrnamentPlugin<ScaleBarSettings.Builder> get() = plugin("scalebar") { OrnamentPlugin(ScaleBarSettings.Builder()) }
