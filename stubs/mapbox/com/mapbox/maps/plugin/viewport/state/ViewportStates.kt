// Stand-in for the Mapbox Maps SDK viewport plugin (not served by any registry here): viewport states.
package com.mapbox.maps.plugin.viewport.state

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateBearing
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions

interface ViewportState {
    fun startUpdatingCamera()
    fun stopUpdatingCamera()
}

/**
 * While running, it puts its zoom, pitch and constant bearing on the camera. No puck position is
 * known here, so the centre stays where it is.
 */
class FollowPuckViewportState internal constructor(
    private val mapboxMap: MapboxMap,
    options: FollowPuckViewportStateOptions
) : ViewportState {
    private var running = false

    var options: FollowPuckViewportStateOptions = options
        set(value) {
            field = value
            if (running) apply()
        }

    override fun startUpdatingCamera() {
        running = true
        apply()
    }

    override fun stopUpdatingCamera() {
        running = false
    }

    private fun apply() {
        // A SyncWithLocationPuck bearing gives null here, so the camera bearing is left as it is,
        // unlike the SDK, which turns the camera with the puck.
        mapboxMap.setCamera(
            CameraOptions.Builder()
                .zoom(options.zoom)
                .pitch(options.pitch)
                .bearing((options.bearing as? FollowPuckViewportStateBearing.Constant)?.bearing)
                .build()
        )
    }
}
