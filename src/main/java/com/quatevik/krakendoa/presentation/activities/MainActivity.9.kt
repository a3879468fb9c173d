package com.quatevik.krakendoa.presentation.activities

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.models.HeadingSensor
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateBearing
import com.mapbox.maps.plugin.viewport.viewport
import java.util.ArrayList

// Moves the map camera to the heat map, the Kraken, the manual position or a searched
// place, and chooses the location puck and its bearing for the active heading sensor.
@Suppress("SpellCheckingInspection")
class MainActivity : AppCompatActivity(), PermissionsListener, GoToSettingsDialogFragment.Callback,
    DownloadingDetailsDialogFragment.Callback, DownloadingProgressDialogFragment.Callback, OnMoveListener {
    private var logEntries: ArrayList<LogEntry> = ArrayList()

    private lateinit var mapView: MapView
    private lateinit var locationComponentPlugin: LocationComponentPlugin
    lateinit var mapboxMap: MapboxMap
    lateinit var headingSensor: HeadingSensor
    private var manualBearing: Float = 0f
    private var krakenLat: Double? = null
    private var krakenLng: Double? = null
    private var manualLat: Float = 0f
    private var manualLng: Float = 0f

    private fun followUserLocationNorth() {
        val savedCameraZoom = mapViewModel.savedCameraZoom
        val viewport = mapView.viewport
        val followPuckViewportState = getFollowPuckViewportState().apply {
            // A constant bearing of 0 keeps the map north-up while following. Zoom falls back to
            // the current camera zoom when none was saved.
            options = options.toBuilder().zoom(savedCameraZoom.value ?: mapboxMap.cameraState.zoom).bearing(
                FollowPuckViewportStateBearing.Constant(0.0)
            ).build()
        }
        // Switches with no animation.
        viewport.transitionTo(followPuckViewportState, viewport.makeImmediateViewportTransition())
    }

    @SuppressLint("MissingPermission")
    private fun flyToHeatMapCenter() {
        val savedCameraZoom = mapViewModel.savedCameraZoom

        // Centers on the middle log entry, not a geometric center: 5 entries use index 2, 4
        // entries also use index 2. Needs a non-empty list, which the caller checks. fromLngLat
        // takes longitude first.
        val point = Point.fromLngLat(
            logEntries[logEntries.size / 2].longitude, logEntries[logEntries.size / 2].latitude
        )

        // Puts the viewport in its idle state so a follow-puck state does not pull the camera back
        // during the flyTo.
        mapView.viewport.idle()

        mapboxMap.flyTo(
            CameraOptions.Builder().center(point).zoom(
                savedCameraZoom.value ?: mapboxMap.cameraState.zoom
            ).build(),
            MapAnimationOptions.Builder().duration(1000L).build()
        )
    }

    @SuppressLint("MissingPermission")
    private fun flyToKrakenCenter() {
        val savedCameraZoom = mapViewModel.savedCameraZoom

        mapView.viewport.idle()

        // Both coordinates must be known. Otherwise the camera goes to 0,0 with a short animation,
        // and zoom falls back to 1.0 rather than the current zoom.
        if (krakenLng != null && krakenLat != null) {
            mapboxMap.flyTo(
                CameraOptions.Builder().center(Point.fromLngLat(krakenLng!!, krakenLat!!))
                    .bearing(manualBearing.toDouble())
                    .zoom(savedCameraZoom.value ?: mapboxMap.cameraState.zoom).build(),
                MapAnimationOptions.Builder().duration(1000L).build()
            )
        } else {
            mapboxMap.flyTo(
                CameraOptions.Builder().center(Point.fromLngLat(0.0, 0.0))
                    .zoom(savedCameraZoom.value ?: 1.0).build(),
                MapAnimationOptions.Builder().duration(200L).build()
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun flyToManual() {
        val savedCameraZoom = mapViewModel.savedCameraZoom

        mapView.viewport.idle()

        mapboxMap.flyTo(
            CameraOptions.Builder().center(Point.fromLngLat(manualLng.toDouble(), manualLat.toDouble()))
                .bearing(manualBearing.toDouble())
                .zoom(savedCameraZoom.value ?: mapboxMap.cameraState.zoom).build(),
            MapAnimationOptions.Builder().duration(1000L).build()
        )
    }

    @SuppressLint("MissingPermission")
    private fun flyToSearchedLocation(place: Point) {
        mapView.viewport.idle()

        mapboxMap.flyTo(
            CameraOptions.Builder().zoom(12.0).center(place).bearing(0.0).build(),
            MapAnimationOptions.Builder().duration(500L).build()
        )
    }

    /**
     * Priority order: a pending searched place, then the heat map center when log entries exist,
     * then a target chosen by the heading sensor.
     */
    private fun flyToCenterUseCase() {
        mapViewModel.locationSearched.value?.run {
            flyToSearchedLocation(this)
            // Clears the search once it has been flown to, so later recenters fall through to the
            // other targets.
            mapViewModel.onLocationSearched(null)
        } ?: run() {
            if (logEntries.size > 0) {
                flyToHeatMapCenter()
            } else {
                when (headingSensor) {
                    HeadingSensor.GPS -> {
                        followUserLocationNorth()
                    }
                    HeadingSensor.COMPASS -> {
                        followUserLocationNorth()
                    }
                    HeadingSensor.KRAKEN -> {
                        flyToKrakenCenter()
                    }
                    HeadingSensor.MANUAL -> {
                        flyToManual()
                    }
                }
            }
        }
    }

    private fun recenterMap() {
        locationComponentPlugin.apply {
            // Resets the ring and bearing each time so settings from an earlier sensor do not
            // carry over. Only COMPASS turns the ring back on.
            showAccuracyRing = false
            puckBearingEnabled = true
        }
        when (headingSensor) {
            HeadingSensor.GPS -> {
                locationComponentPlugin.apply {
                    puckBearing = PuckBearing.COURSE
                    locationPuck = getGpsUserLocationButton()
                }
            }
            HeadingSensor.COMPASS -> {
                locationComponentPlugin.apply {
                    puckBearing = PuckBearing.HEADING
                    locationPuck = getCompassUserLocationButton()
                    showAccuracyRing = true
                    accuracyRingColor = getColor(R.color.userLocationAccuracyRingColor)
                    accuracyRingBorderColor = getColor(R.color.userLocationAccuracyRingColor)
                }
            }
            HeadingSensor.KRAKEN -> {
                locationComponentPlugin.apply {
                    puckBearing = PuckBearing.COURSE
                    locationPuck = getKrakenUserLocationButton()
                }
            }
            else -> {
                locationComponentPlugin.apply {
                    // Any other sensor, including MANUAL, shows no puck bearing.
                    puckBearingEnabled = false
                    showAccuracyRing = false
                    locationPuck = getKrakenUserLocationButton()
                }
            }
        }
        // Runs after the puck is configured, so the camera move uses the current sensor's setup.
        flyToCenterUseCase()
    }

}
