/*
 * Launches MainActivity through the shared startMap helper under Robolectric and checks the map
 * screen's visible controls, the units preference, the camera buttons, clear all, the exit prompt
 * and what pausing saves. Preferences are committed before start, because the activity reads them
 * while it is built. clearAll drives the heat map itself on a background thread and waits for its
 * estimate circle before clearing. Each test ends by resetting the app singletons so the next one
 * starts fresh.
 */
package com.quatevik.krakendoa.presentation

import android.Manifest
import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.scalebar.scalebar
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.TestSupport
import com.quatevik.krakendoa.TestSupport.waitFor
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.data.models.MetricsUnit
import com.quatevik.krakendoa.presentation.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The map screen as the launcher opens it: controls, camera buttons, clear all, exit and pause. */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Returns the activity controller, not the activity, so tests can recreate or pause the
     * screen.
     */
    private fun start() = TestSupport.startMap()

    /**
     * Reads a TextView's text as a String, for comparison with expected labels.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Selects the toolbar's own menu item, as a tap on it does. */
    private fun MainActivity.clickMenu(id: Int) =
        onOptionsItemSelected(findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(id))

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    @After
    fun tearDown() = TestSupport.resetAppSingletons()

    @Test
    fun opensWithItsControlsTheLogWarningAndTheUnitsPreference() {
        // Committed before launch, so the units preference is already set when the screen is
        // built.
        prefs.edit().putString("pref_measurement_units_mode", "Imperial").commit()
        val controller = start()
        val activity = controller.get()
        // Every floating button and camera control is visible at launch.
        for (id in listOf(R.id.fab_update, R.id.fab_multivfo, R.id.fab_saveLog, R.id.fab_loadLog, R.id.fab_clearAll,
                R.id.fab_navigation, R.id.reCenter, R.id.fab_zoom_in, R.id.fab_zoom_out)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals("WARNING: No Log File Set", activity.text(R.id.tvLogName))
        // The application has planted its file logging tree.
        assertTrue(timber.log.Timber.forest().any { it is com.quatevik.krakendoa.data.log.FileLoggingTree })
        // The unit reaches the view model later, so it is awaited before the scale bar is checked.
        waitFor { activity.mapViewModel.measurementUnit.value == MetricsUnit.Imperial }
        // Imperial units turn off the scale bar's metric display.
        assertFalse(activity.findViewById<MapView>(R.id.mapView).scalebar.settings.metricUnits)
        // The placeholder reading is written when the screen is built: a rebuilt screen shows the new unit.
        controller.recreate()
        assertEquals("00.0 mph", controller.get().text(R.id.speedoView))
    }

    @Test
    fun reCentreAndZoomButtonsMoveTheCamera() {
        // With the heading sensor set to MANUAL, the manual latitude, longitude and direction give
        // the position and heading the re-centre button uses.
        prefs.edit().putString("pref_heading_sensor", "MANUAL").putString("pref_manual_lat", "48.85")
            .putString("pref_manual_lng", "2.3").putString("pref_manual_direction", "30.0").commit()
        val activity = start().get()
        val map = activity.mapboxMap
        // The camera is moved away first so the re-centre button has to bring it back.
        map.setCamera(CameraOptions.Builder().center(Point.fromLngLat(10.0, 10.0)).zoom(8.0).bearing(0.0).build())
        activity.findViewById<View>(R.id.reCenter).performClick()
        assertEquals(48.85, map.cameraState.center.latitude(), 1e-4)
        assertEquals(2.3, map.cameraState.center.longitude(), 1e-4)
        // The camera's bearing turns to the manual direction of 30°.
        assertEquals(30.0, map.cameraState.bearing, 1e-6)
        activity.findViewById<View>(R.id.fab_zoom_in).performClick()
        // Each zoom button steps by one level: 8 to 9, then two steps out to 7.
        assertEquals(9.0, map.cameraState.zoom, 1e-9)
        activity.findViewById<View>(R.id.fab_zoom_out).performClick()
        activity.findViewById<View>(R.id.fab_zoom_out).performClick()
        assertEquals(7.0, map.cameraState.zoom, 1e-9)
    }

    @Test
    fun clearAllEmptiesTheLogAndTheHeatMap() {
        val activity = start().get()
        // An all-zero DOA array, so the estimate comes from the bearings alone.
        val doa = FloatArray(360)
        // Two stations 0.02° of longitude apart with bearings of 45° and 315° give lines that
        // cross north of their midpoint.
        activity.logEntries.add(LogEntry(1, 48.85, 2.30, 0f, 0f, 45f, 8f, -40f, 446000000, "UCA", 100, "GPS", "S", doa))
        activity.logEntries.add(LogEntry(2, 48.85, 2.32, 0f, 0f, 315f, 8f, -40f, 446000000, "UCA", 100, "GPS", "S", doa))
        activity.freqsFound.add(446000000)
        // The filter matches the entries' frequency, so both count toward the heat map.
        activity.freq_filter = 446000000
        activity.drvDistantPoint = Point.fromLngLat(2.31, 48.86) // as the averaged DOA line leaves it
        // The heat map's run suspends, so it is driven in runBlocking on its own thread and the
        // main looper stays free.
        Thread { kotlinx.coroutines.runBlocking { activity.heatMap.run() } }.start()
        val circles = activity.mapboxMap.getStyle()!!.getSourceAs<GeoJsonSource>("circle-loc-source")!!
        // The estimate circle appears only when the run finishes, so waitFor is given 30_000.
        waitFor(30_000) { circles.featureCollection?.features().orEmpty().isNotEmpty() }
        assertNotNull(activity.mapViewModel.estimatedDOALocation.value)
        // Clear all must empty the entries, the frequencies found, the estimate, the grid centroid
        // and the circle, and show the warning again.
        activity.findViewById<View>(R.id.fab_clearAll).performClick()
        idle()
        assertTrue(activity.logEntries.isEmpty() && activity.freqsFound.isEmpty())
        assertNull(activity.mapViewModel.estimatedDOALocation.value)
        assertNull(activity.heatMap.getGridCentroid())
        assertTrue(circles.featureCollection!!.features()!!.isEmpty())
        assertEquals("WARNING: No Log File Set", activity.text(R.id.tvLogName))
    }

    @Test
    fun exitItemAndBackPressAskBeforeLeaving() {
        val activity = start().get()
        // The exit item asks first instead of finishing at once.
        activity.clickMenu(R.id.action_exit)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        // Back press shows a new confirmation, not the one already dismissed.
        @Suppress("DEPRECATION") activity.onBackPressed()
        val again = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(again.isShowing && again !== dialog)
        // Only the positive button finishes the activity, once the main looper has run.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseSavesZoomAndMenuChecksForTheNextStart() {
        val controller = start()
        val activity = controller.get()
        // Zoom 11 is set so that pause has a value to save.
        activity.mapboxMap.setCamera(CameraOptions.Builder().zoom(11.0).build())
        // Lines start hidden and towers start shown, so these toggles turn lines on and towers
        // off.
        activity.clickMenu(R.id.action_show_lines)
        activity.clickMenu(R.id.action_show_towers)
        // Pausing writes the zoom as a float and both menu states to preferences.
        controller.pause()
        assertEquals(11.0f, prefs.getFloat("saved_camera_zoom", -1f))
        assertTrue(prefs.getBoolean("savedLogState", false))
        assertFalse(prefs.getBoolean("savedTowerState", true))
        // A new start reads the saved zoom into the view model and restores the lines item as
        // checked.
        val next = start().get()
        assertEquals(11.0, next.mapViewModel.savedCameraZoom.value!!, 1e-9)
        assertTrue(next.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_show_lines).isChecked)
    }
}
