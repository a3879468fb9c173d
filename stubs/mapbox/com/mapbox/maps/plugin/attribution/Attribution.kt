// Stand-in for the Mapbox Maps SDK attribution plugin (not served by any registry here): the MapView's attribution, which only keeps its settings.
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentPlugin
import com.mapbox.maps.plugin.attribution.generated.AttributionSettings

val MapView.attribution: OrnamentPlugin<AttributionSettings.Builder> get() = plugin("attribution") { OrnamentPlugin(AttributionSettings.Builder()) }
