// Stand-in for the Mapbox Maps SDK compass plugin (not served by any registry here): the MapView's compass, which only keeps its settings.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentPlugin
import com.mapbox.maps.plugin.compass.generated.CompassSettings

val MapView.compass: OrnamentPlugin<CompassSettings.Builder> get() = plugin("compass") { OrnamentPlugin(CompassSettings.Builder()) }
