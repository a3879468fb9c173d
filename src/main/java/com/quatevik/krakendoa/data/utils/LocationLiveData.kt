/*
 * Streams the device location to observers as LocationModel values, using the fused location
 * provider. When an observer becomes active, it first publishes the provider's last known fix and
 * then requests updates about once per second. When no observer is active, the updates are
 * removed, so the client runs only while the data is being watched.
 */
package com.quatevik.krakendoa.data.utils

import android.content.Context
import android.location.Location

import androidx.lifecycle.LiveData

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.quatevik.krakendoa.data.models.LocationModel

import javax.inject.Inject

class LocationLiveData @Inject constructor(context : Context) : LiveData<LocationModel>() {

    companion object {
        /**
         * Shared by every instance; 1000 is the requested update interval in milliseconds.
         */
        val locationRequest: LocationRequest = LocationRequest.Builder(1000).build()
    }
    /**
     * Held in a field so that the same callback object is passed to both requestLocationUpdates
     * and removeLocationUpdates.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // One result can carry several fixes; each is published in turn, so the last one in
            // the list stays as the current value.
            for (location : Location in locationResult.locations) {
                setLocationData(location)
            }
        }
    }

    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }


    @Suppress("MissingPermission")
    override fun onActive() {
        super.onActive();
        // The cached fix may be null; then nothing is published until the first update arrives.
        fusedLocationClient.lastLocation.addOnSuccessListener{location : Location? ->
            location?.also {
                setLocationData(it)
            }
        }
        startLocationUpdates()
    }

    override fun onInactive() {
        super.onInactive()
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    @Suppress("MissingPermission")
    private fun startLocationUpdates() {
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            null /* Looper */
        )
    }


    /**
     * Location stores altitude as a Double, so it is narrowed to Float here.
     */
    private fun setLocationData(location: Location) {
        value =
            LocationModel(
                location.longitude,
                location.latitude,
                location.speed,
                location.bearing,
                location.altitude.toFloat()
            )
    }

}
