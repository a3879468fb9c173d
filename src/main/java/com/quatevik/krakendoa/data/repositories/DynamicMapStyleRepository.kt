/*
 * Exposes the stored day/night mode, map style and navigation map style as flows, and starts the
 * DayNightWorker. Each observe call reads the current value from SharedPreferences and seeds a new
 * flow with it. It then registers a listener that re-reads the value and pushes it whenever that
 * preference's key changes. The listener is removed when collection of the returned flow
 * completes. The combined flows pair the mode with a style, so a collector gets a new pair when
 * either preference changes.
 */
package com.quatevik.krakendoa.data.repositories

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.quatevik.krakendoa.data.models.DayNightMode
import com.quatevik.krakendoa.data.models.MapStyle
import com.quatevik.krakendoa.data.models.NavigationMapStyle
import com.quatevik.krakendoa.data.workers.DayNightWorker
import javax.inject.Inject
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onCompletion

class DynamicMapStyleRepository @Inject constructor(
    private val sharedPref: SharedPreferences,
    private val appContext: Context
) {
    fun scheduleCheckDayNight() {
        DayNightWorker.start(appContext)
    }

    fun observeDayModeAndMapStyle(): Flow<Pair<DayNightMode, MapStyle>> {
        // Both sources already hold a value, so combine emits a first pair at once; after that,
        // any change to either side yields a pair made from the latest of each.
        return observeDayNight().combine(observeSelectedMapStyle()) { dayNight, mapStyle ->
            Pair(dayNight, mapStyle)
        }
    }

    fun observeDayModeAndNavigationMapStyle(): Flow<Pair<DayNightMode, NavigationMapStyle>> {
        return observeDayNight().combine(observeSelectedNavigationMapStyle()) { dayNight, navStyle ->
            Pair(dayNight, navStyle)
        }
    }

    private fun observeDayNight(): Flow<DayNightMode> {
        val dayNightPrefKey = "pref_day_night_mode"
        val defaultVal = DayNightMode.Day.toString()
        // A replay of 1 with DROP_OLDEST makes tryEmit always succeed and lets a late collector
        // receive the latest mode, while, unlike a StateFlow, equal values are not skipped.
        val flow = MutableSharedFlow<DayNightMode>(
            replay = 1,
            extraBufferCapacity = 0,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

        val savedPreference = sharedPref.getString(
            dayNightPrefKey,
            defaultVal
        ) ?: defaultVal
        // The stored text must match a DayNightMode constant name exactly, or valueOf throws
        // IllegalArgumentException.
        flow.tryEmit(DayNightMode.valueOf(savedPreference))

        val onChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            Log.d("preferencesbug", "obseerved in day night; changed key: $key")
            // The listener is called for every key changed on this SharedPreferences instance, so
            // only the mode key is acted on.
            when (key) {
                dayNightPrefKey -> {
                    val savedMode = sharedPref.getString(
                        dayNightPrefKey,
                        defaultVal
                    ) ?: defaultVal
                    flow.tryEmit(DayNightMode.valueOf(savedMode))
                }
            }
        }

        sharedPref.registerOnSharedPreferenceChangeListener(onChangeListener)
        // The listener is live from this call on, and removal is tied to the end of collection
        // rather than to this method returning.
        return flow.onCompletion {
            sharedPref.unregisterOnSharedPreferenceChangeListener(onChangeListener)
        }
    }

    fun observeSelectedMapStyle(): Flow<MapStyle> {
        val keyPrefMapStyle = "pref_map_style"
        val defaultVal = MapStyle.Auto.toString()
        val savedPreference = sharedPref.getString(keyPrefMapStyle, defaultVal) ?: defaultVal
        // MutableStateFlow ignores a value equal to the current one, so writing the same style
        // again emits nothing.
        val flow = MutableStateFlow(MapStyle.valueOf(savedPreference))

        val onChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                keyPrefMapStyle -> {
                    val style = sharedPref.getString(keyPrefMapStyle, defaultVal) ?: defaultVal
                    flow.value = MapStyle.valueOf(style)
                }
            }
        }

        sharedPref.registerOnSharedPreferenceChangeListener(onChangeListener)
        return flow.onCompletion {
            sharedPref.unregisterOnSharedPreferenceChangeListener(onChangeListener)
        }
    }

    private fun observeSelectedNavigationMapStyle(): Flow<NavigationMapStyle> {
        val keyPrefNavigationMapStyle = "pref_navigation_map_style"
        val defaultVal = NavigationMapStyle.Auto.toString()
        val savedPreference =
            sharedPref.getString(keyPrefNavigationMapStyle, defaultVal) ?: defaultVal
        // Like the map style flow, a stored name that no NavigationMapStyle constant matches makes
        // valueOf throw, here and in the listener below.
        val flow = MutableStateFlow(NavigationMapStyle.valueOf(savedPreference))

        val onChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                keyPrefNavigationMapStyle -> {
                    val style =
                        sharedPref.getString(keyPrefNavigationMapStyle, defaultVal) ?: defaultVal
                    flow.value = NavigationMapStyle.valueOf(style)
                }
            }
        }

        sharedPref.registerOnSharedPreferenceChangeListener(onChangeListener)
        return flow.onCompletion {
            sharedPref.unregisterOnSharedPreferenceChangeListener(onChangeListener)
        }
    }
}
