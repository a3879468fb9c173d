// Stand-in for the Mapbox Maps SDK viewport plugin (not served by any registry here): follow-puck options.
package com.mapbox.maps.plugin.viewport.data

sealed class FollowPuckViewportStateBearing {
    data class Constant(val bearing: Double) : FollowPuckViewportStateBearing()
    object SyncWithLocationPuck : FollowPuckViewportStateBearing()
}

/** Null fields leave that part of the camera as it is. */
class FollowPuckViewportStateOptions private constructor(
    val zoom: Double?,
    val bearing: FollowPuckViewportStateBearing?,
    val pitch: Double?
) {
    fun toBuilder() = Builder().zoom(zoom).bearing(bearing).pitch(pitch)

    class Builder {
        private var zoom: Double? = 16.35
        private var bearing: FollowPuckViewportStateBearing? = FollowPuckViewportStateBearing.SyncWithLocationPuck
        private var pitch: Double? = 45.0

        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: FollowPuckViewportStateBearing?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = FollowPuckViewportStateOptions(zoom, bearing, pitch)
    }
}
