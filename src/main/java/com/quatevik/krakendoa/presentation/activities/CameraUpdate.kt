package com.quatevik.krakendoa.presentation.activities

import com.mapbox.geojson.Point

/**
 * Moves the camera to the current vehicle position with the given travel bearing.
 */
internal class CameraUpdate(
    private val activity: MainActivity,
    private val myTravelBearing: Float,
    private val vehicleLng: Double,
    private val vehicleLtd: Double
) {
    suspend operator fun invoke() {
        activity.cameraUpdate(myTravelBearing, Point.fromLngLat(vehicleLng, vehicleLtd))
    }
}
