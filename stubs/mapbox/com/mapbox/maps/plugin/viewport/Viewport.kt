// Stand-in for the Mapbox Maps SDK viewport plugin (not served by any registry here): the viewport's state, entered at once by any transition.
package com.mapbox.maps.plugin.viewport

import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions
import com.mapbox.maps.plugin.viewport.state.FollowPuckViewportState
import com.mapbox.maps.plugin.viewport.state.ViewportState

sealed class ViewportStatus {
    object Idle : ViewportStatus()
    data class State(val state: ViewportState) : ViewportStatus()
}

interface ViewportTransition

class ViewportPlugin internal constructor(private val mapboxMap: MapboxMap) {
    var status: ViewportStatus = ViewportStatus.Idle
        private set

    fun makeFollowPuckViewportState(options: FollowPuckViewportStateOptions = FollowPuckViewportStateOptions.Builder().build()) =
        FollowPuckViewportState(mapboxMap, options)

    fun makeImmediateViewportTransition(): ViewportTransition = object : ViewportTransition {}

    /**
     * The stub has no Transition status, unlike the SDK, whose status is a Transition while it
     * moves toward the target state.
     */
    fun transitionTo(targetState: ViewportState, transition: ViewportTransition? = null) {
        (status as? ViewportStatus.State)?.state?.stopUpdatingCamera()
        status = ViewportStatus.State(targetState)
        targetState.startUpdatingCamera()
    }

    fun idle() {
        (status as? ViewportStatus.State)?.state?.stopUpdatingCamera()
        status = ViewportStatus.Idle
    }
}

val MapView.viewport: ViewportPlugin get() = plugin("viewport") { ViewportPlugin(mapboxMap) }
