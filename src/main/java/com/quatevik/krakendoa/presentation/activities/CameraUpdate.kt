package com.quatevik.krakendoa.presentation.activities

import com.mapbox.geojson.Point
import kotlin.jvm.internal.Ref

/**
 * Moves the camera to the current vehicle position with the given travel bearing.
 */
internal class CameraUpdate(
    private val activity: MainActivity,
    private val myTravelBearing: Float,
    private val vehicleLng: Ref.DoubleRef,
    private val vehicleLtd: Ref.DoubleRef
) {
    suspend operator fun invoke() {
        // The refs are read when the update runs, so the camera uses the latest position rather
        // than the one known when this object was built.
        activity.cameraUpdate(myTravelBearing, Point.fromLngLat(vehicleLng.element, vehicleLtd.element))
    }
}
