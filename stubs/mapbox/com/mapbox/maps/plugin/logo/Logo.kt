// Stand-in for the Mapbox Maps SDK logo plugin (not served by any registry here): the MapView's logo, which only keeps its settings.
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentPlugin
import com.mapbox.maps.plugin.logo.generated.LogoSettings

val MapView.logo: OrnamentPlugin<LogoSettings.Builder> get() = plugin("logo") { OrnamentPlugin(LogoSettings.Builder()) }
