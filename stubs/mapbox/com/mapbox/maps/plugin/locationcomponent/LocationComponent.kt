// Stand-in for the Mapbox Maps SDK location component plugin (not served by any registry here): keeps the puck settings and the bearing listeners, which a test fires.
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettings
import java.util.concurrent.CopyOnWriteArrayList

fun interface OnIndicatorBearingChangedListener {
    fun onIndicatorBearingChanged(bearing: Double)
}

class LocationComponentPlugin internal constructor() {
    private val settings = LocationComponentSettings.Builder()
    private val bearingListeners = CopyOnWriteArrayList<OnIndicatorBearingChangedListener>()

    /**
     * Read-only in this stub, so it changes only through updateSettings with setEnabled, whereas
     * the SDK plugin lets enabled be set directly.
     */
    val enabled: Boolean get() = settings.enabled
    var showAccuracyRing: Boolean by settings::showAccuracyRing
    var accuracyRingColor: Int by settings::accuracyRingColor
    var accuracyRingBorderColor: Int by settings::accuracyRingBorderColor
    var puckBearingEnabled: Boolean by settings::puckBearingEnabled
    var puckBearing: PuckBearing by settings::puckBearing
    var locationPuck: LocationPuck by settings::locationPuck

    /** The listeners added, in order. */
    val onIndicatorBearingChangedListeners: List<OnIndicatorBearingChangedListener> get() = bearingListeners

    fun updateSettings(block: LocationComponentSettings.Builder.() -> Unit) = settings.block()

    fun addOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners.add(listener)
    }

    fun removeOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners.remove(listener)
    }
}

val MapView.location: LocationComponentPlugin get() = plugin("location") { LocationComponentPlugin() }
