/*
 * Reads app settings from SharedPreferences and turns them into typed values for measurement
 * units, heading source, manual bearing and manual position. The unit setting is offered as a Flow
 * that starts with the stored value and emits again on each change to its key. The other settings
 * are one-shot suspend reads run on the injected dispatcher.
 */
package com.quatevik.krakendoa.data.repositories

import android.content.Context
import android.content.SharedPreferences
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.models.HeadingSensor
import com.quatevik.krakendoa.data.models.MetricsUnit
import com.mapbox.geojson.Point
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onCompletion

class PreferencesRepository @Inject constructor(
    private val sharedPreferences: SharedPreferences,
    private val context: Context,
    private val defaultDispatcher: CoroutineDispatcher
) {
    fun observePrefMeasurementUnits(): Flow<MetricsUnit> {
        val defaultValue = MetricsUnit.Metric.unitName
        // With replay = 1 and DROP_OLDEST, only the newest unit is kept, so tryEmit does not fail
        // and a collector that arrives later still receives the current value.
        val flow = MutableSharedFlow<MetricsUnit>(
            replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
        // Seeding the replay cache means the first collector gets the stored unit before any
        // change happens.
        flow.tryEmit(MetricsUnit.valueOf(sharedPreferences.getString("pref_measurement_units_mode", defaultValue) ?: defaultValue))
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "pref_measurement_units_mode") {
                val unitsString = sharedPreferences.getString("pref_measurement_units_mode", defaultValue)
                flow.tryEmit(MetricsUnit.valueOf(unitsString ?: defaultValue))
            }
        }
        // The listener is registered as soon as this method is called, not when the flow is first
        // collected.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
        // Stop listening for preference changes once the collector is done
        return flow.onCompletion { sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    suspend fun getHeadingSensor(): HeadingSensor = withContext(defaultDispatcher) {
        val default = context.getString(R.string.default_location_mode)
        val sensor = sharedPreferences.getString("pref_heading_sensor", default)?:default
        // Matching ignores case, so "gps" or "Gps" both give GPS. Any other text gives MANUAL,
        // including the resource default if it matches none of the three names.
        when {
            sensor.equals("GPS", ignoreCase = true) -> HeadingSensor.GPS
            sensor.equals("COMPASS", ignoreCase = true) -> HeadingSensor.COMPASS
            sensor.equals("KRAKEN", ignoreCase = true) -> HeadingSensor.KRAKEN
            else -> HeadingSensor.MANUAL
        }
    }
    suspend fun getManualBearing(): Float = withContext(defaultDispatcher) {
        // For example, "12.5" gives 12.5f, while "" or "north" gives 0.
        sharedPreferences.getString("pref_manual_direction", "0.0")?.toFloatOrNull() ?: 0F
    }
    suspend fun getManualPoint(): Point = withContext(defaultDispatcher) {
        val lng: Float = sharedPreferences.getString("pref_manual_lng", "0.0")?.toFloatOrNull() ?: 0F
        val lat: Float = sharedPreferences.getString("pref_manual_lat", "0.0")?.toFloatOrNull() ?: 0F
        // Point takes longitude first; missing keys or text that is not a number give 0.
        Point.fromLngLat(lng.toDouble(), lat.toDouble())
    }
}
