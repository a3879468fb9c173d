/*
 * Drives MapViewModel by changing only the default SharedPreferences and a local HTTP server, and
 * reads the results from its LiveData through waitFor. Each test gets a new view model with an
 * empty SavedStateHandle. The @After hook stops the servers and resets WorkManager and Timber, so
 * one test's schedule or logging does not reach the next.
 */
package com.quatevik.krakendoa.data

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.quatevik.krakendoa.KrakenApplication
import com.quatevik.krakendoa.TestSupport
import com.quatevik.krakendoa.TestSupport.waitFor
import com.quatevik.krakendoa.data.models.MetricsUnit
import com.quatevik.krakendoa.presentation.viewmodels.MapViewModel
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own graph, as KrakenApplication builds it, with its real repositories and stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppGraphTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun viewModel(): MapViewModel =
        KrakenApplication.appComponent.mapViewModelFactory.create(SavedStateHandle())

    @After
    fun tearDown() = TestSupport.resetAppSingletons()

    @Test
    fun doaRecordsArePolledFromTheConfiguredServerAndMalformedOnesSkipped() {
        // The middle record's frequency becomes 4335x, which cannot be parsed, so only timestamps
        // 1000 and 1002 should come back.
        val body = listOf(
            TestSupport.doaRecord(1000, 45, 446000000, 48.85, 2.3),
            TestSupport.doaRecord(1001, 90, 433500000, 48.86, 2.31).replace("433500000", "4335x"),
            TestSupport.doaRecord(1002, 300, 433500000, 48.86, 2.31)
        ).joinToString("\n")
        // The preference holds only the host, so the polling code must supply port 8081 itself;
        // the reply wraps the records in an HTML body.
        TestSupport.serve(8081) { "<html><body>$body</body></html>" }
        prefs.edit().putString("pref_server_address", "127.0.0.1").commit()
        val viewModel = viewModel()
        viewModel.enableDOA(true)
        viewModel.startDoaPolling()
        waitFor { viewModel.doaResponse.value != null }
        viewModel.enableDOA(false)
        viewModel.stopDOAPolling()
        val responses = viewModel.doaResponse.value!!
        assertEquals(listOf(1000L, 1002L), responses.map { it.doaTimestamp })
        // Index 1 is the third record because the malformed one was dropped; its peak at 300 reads
        // back as 10 in doaArray.
        assertEquals(433500000L, responses[1].frequency)
        assertEquals(48.86, responses[1].krakenLtd, 1e-9)
        assertEquals(10f, responses[1].doaArray[300])
    }

    @Test
    fun mapAndNavigationStylesFollowDayNightAndStylePreferences() {
        val viewModel = TestSupport.afterDayNightWorkerRun(app) { viewModel() }
        // With pref_map_style set to Auto, both the map style and the navigation style follow
        // pref_day_night_mode.
        prefs.edit().putString("pref_day_night_mode", "Night").putString("pref_map_style", "Auto").commit()
        waitFor { viewModel.currentMapStyle.value == "mapbox://styles/mapbox/traffic-night-v2" }
        waitFor { viewModel.currentNavigationMapStyle.value == "mapbox://styles/mapbox/navigation-night-v1" }
        prefs.edit().putString("pref_day_night_mode", "Day").commit()
        waitFor { viewModel.currentMapStyle.value == "mapbox://styles/mapbox/streets-v12" }
        waitFor { viewModel.currentNavigationMapStyle.value == "mapbox://styles/mapbox/navigation-day-v1" }
        // Fixed map styles ignore the day/night mode, which is Day by now; Night here is an
        // explicit style, not the mode.
        val fixed = mapOf(
            "Satellite" to "mapbox://styles/mapbox/satellite-streets-v12",
            "Outdoors" to "mapbox://styles/mapbox/outdoors-v12",
            "Night" to "mapbox://styles/mapbox/traffic-night-v2",
            "Day" to "mapbox://styles/mapbox/streets-v12"
        )
        for ((style, uri) in fixed) {
            prefs.edit().putString("pref_map_style", style).commit()
            waitFor { viewModel.currentMapStyle.value == uri }
        }
        // The navigation style has its own preference, and its Night maps to the navigation-night
        // style rather than the traffic-night one used for the map.
        prefs.edit().putString("pref_navigation_map_style", "Satellite").commit()
        waitFor { viewModel.currentNavigationMapStyle.value == "mapbox://styles/mapbox/satellite-streets-v12" }
        prefs.edit().putString("pref_navigation_map_style", "Night").commit()
        waitFor { viewModel.currentNavigationMapStyle.value == "mapbox://styles/mapbox/navigation-night-v1" }
    }

    @Test
    fun unitsPreferenceSetsUnitAndScaleBar() {
        val viewModel = viewModel()
        waitFor { viewModel.measurementUnit.value == MetricsUnit.Metric && viewModel.isScalebarMetric().value == true }
        prefs.edit().putString("pref_measurement_units_mode", "Imperial").commit()
        waitFor { viewModel.measurementUnit.value == MetricsUnit.Imperial && viewModel.isScalebarMetric().value == false }
    }

    @Test
    fun dayNightWorkerRunsThroughTheWorkerFactoryAndSchedulesItselfAgain() {
        // Removing the mode first means the value read at the end is the one the worker's run
        // wrote.
        prefs.edit().remove("pref_day_night_mode").commit()
        TestSupport.afterDayNightWorkerRun(app) { viewModel() } // its repository starts the worker
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The range 7..20 is inclusive: a run at hour 20 expects Day and a run at hour 21 expects
        // Night.
        assertEquals(if (hour in 7..20) "Day" else "Night", prefs.getString("pref_day_night_mode", null))
    }
}
