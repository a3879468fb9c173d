/*
 * Drives MainActivity against a local receiver on port 8081 and checks what a DOA run does to the
 * map, the log, the frequency menu, the button colour and uploads. startDoa writes the
 * preferences, opens the screen through TestSupport.startMap, waits for the Mapbox style and
 * clicks the DOA button. Results are then read from the style's GeoJSON and image sources and from
 * activity fields such as freq_filter, freqsFound and logEntries. tearDown puts back
 * logFilePathUri and resets the app singletons, since both outlive a single test.
 */
package com.quatevik.krakendoa.presentation

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.net.Uri
import android.view.MenuItem
import android.view.View
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.TestSupport
import com.quatevik.krakendoa.TestSupport.doaRecord
import com.quatevik.krakendoa.TestSupport.waitFor
import com.quatevik.krakendoa.data.models.DoaButtonColorState
import com.quatevik.krakendoa.presentation.activities.MainActivity
import com.quatevik.krakendoa.presentation.activities.logFilePathUri
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.ImageSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import timber.log.Timber

/** The DOA button's run through the real activity, against a local receiver on 127.0.0.1:8081. */
@RunWith(RobolectricTestRunner::class)
class DoaMapTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // Three stations on 446 MHz whose bearings (45°, 315°, 0°) meet near 2.315, 48.86, and one on
    // 433.5 MHz bearing 270°.
    private val records = listOf(
        record(315, 446000000, 48.85, 2.30),
        record(45, 446000000, 48.85, 2.33),
        record(0, 446000000, 48.84, 2.315),
        record(90, 433500000, 48.85, 2.345)
    ).joinToString("\n")

    /** A receiver record whose DOA values peak over ±10° around [peak], as a real array does. */
    private fun record(peak: Int, frequencyHz: Long, lat: Double, lng: Double) =
        (doaRecord(1_718_000_000_000, peak, frequencyHz, lat, lng).split(", ").take(17) +
            (0 until 360).map { 1 + 9 * maxOf(0.0, 1 - abs((it - peak + 540) % 360 - 180) / 10.0) }).joinToString(", ")

    @After
    fun tearDown() {
        // logFilePathUri is a top-level variable, so without this reset later tests would keep
        // writing to this test's temp file.
        logFilePathUri = Uri.parse("null")
        TestSupport.resetAppSingletons()
    }

    /** Opens the map screen as the KRAKEN heading source with [prefs], and presses the DOA button. */
    private fun startDoa(vararg prefs: Pair<String, Any>): MainActivity {
        // The server host and the KRAKEN heading source are always written; each extra pair then
        // adds or overrides one key, Booleans as booleans and any other value cast to String.
        val edit = PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("pref_server_address", "127.0.0.1").putString("pref_heading_sensor", "KRAKEN")
        for ((key, value) in prefs) if (value is Boolean) edit.putBoolean(key, value) else edit.putString(key, value as String)
        edit.commit()
        val activity = TestSupport.startMap().get()
        waitFor { activity.mapboxMap.getStyle() != null }
        return activity.also { it.findViewById<View>(R.id.fab_update).performClick() }
    }

    /**
     * Features of a GeoJSON source in the loaded style, or an empty list when the source or its
     * data is missing; the style itself must already be loaded.
     */
    private fun MainActivity.source(id: String) = mapboxMap.getStyle()!!.getSourceAs<GeoJsonSource>(id)?.featureCollection?.features().orEmpty()

    private fun MainActivity.liveLineStarts() = source("live-line-source").map { (it.geometry() as LineString).coordinates()[0] }

    @Test
    fun doaStartedDrawsLinesPlotLogAndEstimateOnTheSelectedFrequency() {
        TestSupport.serve(8081) { "<html><body>$records</body></html>" }
        // A real temp file takes the CSV log; four lines means one per record, including the 433.5
        // MHz one.
        val log = File.createTempFile("doa", ".csv").apply { deleteOnExit() }
        logFilePathUri = Uri.fromFile(log)
        val activity = startDoa("pref_tone_mode" to "Tone On")
        // The heat map adds each run's new entries; its centroid settles where the bearings meet.
        waitFor { activity.heatMap.getGridCentroid()?.let { abs(it.longitude() - 2.315) + abs(it.latitude() - 48.86) < 0.005 } == true &&
            activity.source("circle-loc-source").isNotEmpty() && log.readLines().size == 4 }
        assertEquals(446000000L, activity.freq_filter)
        assertEquals(listOf(446000000L, 433500000L), activity.freqsFound)
        // The live lines (heading, to the grid centre, averaged) start at the latest 446 MHz station.
        val on446 = listOf(Point.fromLngLat(2.30, 48.85), Point.fromLngLat(2.33, 48.85), Point.fromLngLat(2.315, 48.84))
        // All three lines share one start point, which the test accepts at any of the three 446
        // MHz stations.
        assertTrue(activity.liveLineStarts().let { it.size == 3 && it.distinct().single() in on446 })
        assertEquals(1, activity.source(activity.FULL360_SOURCE_ID).size)
        assertEquals(listOf(446000000L, 446000000L, 446000000L, 433500000L), activity.logEntries.map { it.freq })
        assertEquals(2, activity.source("circle-loc-source").size)
        // The bearings meet north of all three 446 MHz stations, so the estimate must lie above
        // 48.86.
        assertTrue(activity.mapViewModel.estimatedDOALocation.value!!.latitude() > 48.86)
        assertTrue(activity.mapboxMap.getStyle()!!.getSourceAs<ImageSource>("heatmap-image-source-id")!!.image != null)
    }

    @Test
    fun pickingTheOtherFrequencyInTheMenuSetsTheFilterAndRedraws() {
        TestSupport.serve(8081) { "<html><body>$records</body></html>" }
        val activity = startDoa()
        waitFor { activity.source("circle-loc-source").isNotEmpty() && activity.freqsFound.size == 2 }
        // Pick just after a heat map run has drawn its circles, so that no run is midway.
        val circles = activity.source("circle-loc-source")
        waitFor { activity.source("circle-loc-source") !== circles }
        activity.findViewById<View>(R.id.fab_multivfo).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Each found frequency appears in MHz with one decimal, followed by a Single VFO entry, so
        // item 1 is 433.5 MHz.
        assertEquals(listOf("446.0 MHz", "433.5 MHz", "Single VFO"), (0 until list.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() })
        list.performItemClick(null, 1, 1)
        assertEquals(433500000L, activity.freq_filter)
        // With 433.5 MHz selected the only station is at 2.345, 48.85, so all three lines start
        // there and no circles are left.
        waitFor { activity.liveLineStarts() == List(3) { Point.fromLngLat(2.345, 48.85) } && activity.source("circle-loc-source").isEmpty() }
        assertNull(activity.mapboxMap.getStyle()!!.getSourceAs<ImageSource>("heatmap-image-source-id")!!.image)
    }

    @Test
    fun stationaryInMovingOnlyModeIsOrangeAndDoaStoppedIsBlackWithLiveLayersHidden() {
        TestSupport.serve(8081) { "<html><body>$records</body></html>" }
        // With Log Only When Moving set and no movement, the button is expected to turn ORANGE,
        // with nothing logged and no live line drawn.
        val activity = startDoa("pref_logging_modes" to "Log Only When Moving")
        val button = activity.findViewById<View>(R.id.fab_update)
        val style = activity.mapboxMap.getStyle()!!
        assertEquals(Visibility.VISIBLE, style.getLayer(activity.LIVE_LINE_LAYER)!!.visibility)
        waitFor { activity.mapViewModel.doaButtonColorState.value == DoaButtonColorState.ORANGE }
        assertEquals(0xfff88f55.toInt(), button.backgroundTintList!!.defaultColor)
        assertTrue(activity.logEntries.isEmpty() && activity.source("live-line-source").isEmpty())
        button.performClick()
        waitFor { activity.mapViewModel.doaButtonColorState.value == DoaButtonColorState.BLACK }
        assertEquals(0xff000000.toInt(), button.backgroundTintList!!.defaultColor)
        assertEquals(Visibility.NONE, style.getLayer(activity.LIVE_LINE_LAYER)!!.visibility)
        assertEquals(Visibility.NONE, style.getLayer(activity.FULL360_LAYER_ID)!!.visibility)
    }

    @Test
    fun rdfUploadPostsTheSixFieldsToTheMapperServer() {
        TestSupport.serve(8081) { "<html><body>$records</body></html>" }
        val posts = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port; bodies arrive on the server's thread, hence the
        // thread-safe list.
        val port = TestSupport.serve(0) { body -> posts.add(body); "OK" }
        startDoa("pref_rdf_mapper_server_on" to true, "pref_rdf_mapper_server_address" to "http://127.0.0.1:$port/")
        waitFor { posts.isNotEmpty() }
        // Form pairs are split on & and =; associate keeps insertion order, so the key check also
        // pins the field order.
        val fields = posts[0].split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        assertEquals(listOf("id", "time", "slat", "slng", "elat", "elng"), fields.keys.toList())
        // The id is Station1 rather than the record's STN1, and time is the record's timestamp
        // divided by 1000.
        assertEquals(listOf("Station1", "1718000000", "48.85", "2.3"), listOf("id", "time", "slat", "slng").map { fields[it] })
        assertTrue(fields["elat"]!!.toDouble() > 48.85)
    }

    @Test
    fun unreachableReceiverLeavesTheAppRunningAndTheMapUnchanged() {
        // No server is started, so every poll fails; the planted tree counts the messages that
        // start with Doa exception.
        val failures = AtomicInteger()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { if (message.startsWith("Doa exception")) failures.incrementAndGet() }
        })
        val activity = startDoa()
        val camera = activity.mapboxMap.cameraState.center
        // waitFor serves as a 1.5 s pump: its condition turns true only after that time passes,
        // and the looper is idled meanwhile.
        val end = System.currentTimeMillis() + 1500
        waitFor { System.currentTimeMillis() > end }
        assertFalse(activity.isFinishing)
        // Failed requests are paced as answered ones are (100 ms), not retried at once.
        assertTrue("${failures.get()} failed requests", failures.get() in 1..20)
        assertNull(activity.mapViewModel.doaResponse.value)
        assertTrue(activity.source("live-line-source").isEmpty() && activity.source(activity.FULL360_SOURCE_ID).isEmpty())
        assertTrue(activity.logEntries.isEmpty())
        assertEquals(camera, activity.mapboxMap.cameraState.center)
        assertEquals(DoaButtonColorState.GREEN, activity.mapViewModel.doaButtonColorState.value)
    }
}
