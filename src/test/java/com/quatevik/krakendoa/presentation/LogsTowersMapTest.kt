package com.quatevik.krakendoa.presentation

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.TestSupport
import com.quatevik.krakendoa.TestSupport.doaRecord
import com.quatevik.krakendoa.TestSupport.waitFor
import com.quatevik.krakendoa.data.db.MyDBHandler
import com.quatevik.krakendoa.data.models.RadioTower
import com.quatevik.krakendoa.presentation.activities.MainActivity
import com.quatevik.krakendoa.presentation.activities.SearchPlacesActivity
import com.quatevik.krakendoa.presentation.activities.SettingsActivity
import com.quatevik.krakendoa.presentation.activities.WebViewActivity
import com.quatevik.krakendoa.presentation.activities.logFilePathUri
import com.quatevik.krakendoa.presentation.activities.logFileText
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.fragments.NavigationFragment
import com.mapbox.common.TileStore
import com.mapbox.geojson.Point
import com.mapbox.geojson.Feature
import com.mapbox.maps.MapView
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenBox
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility.NONE
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility.VISIBLE
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.ImageSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.gestures.gestures
import java.io.File
import java.nio.file.Files
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The map screen's log files, towers, map gestures and options menu, run through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LogsTowersMapTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun tearDown() {
        // The open log file is process-wide state: a later test starts without one, as a fresh app does.
        logFilePathUri = Uri.parse("null")
        logFileText = ""
        TestSupport.resetAppSingletons()
    }

    /** The system's document picker: content://docs/NAME is the file NAME in a temp folder. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns a one-row cursor whose display name is the URI's last segment, so the app reads
         * the picked document's name as that file name.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * MODE_CREATE is added to whatever mode the app asks for, so a save to a name that does
         * not exist yet creates the file in dir.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
        override fun getType(uri: Uri) = "text/csv"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Robolectric builds Docs itself with no arguments, so the folder it serves lives in the
     * companion; every test in the class writes into and reads from the same folder.
     */
    companion object { val dir: File = Files.createTempDirectory("docs").toFile() }

    private fun start(): MainActivity {
        // The provider must be registered under the "docs" authority before the activity starts,
        // or the URIs that pick() returns would not resolve.
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        return TestSupport.startMap().get()
    }

    /** Presses [button] and picks the document [name] (default: the title the app proposes); returns that name. */
    private fun pick(activity: MainActivity, button: Int, name: String? = null): String {
        activity.findViewById<View>(button).performClick()
        // The intent the button started is taken from the shadow, so the picker never runs; its
        // EXTRA_TITLE is the file name the app proposes when saving.
        val started = shadowOf(activity).nextStartedActivityForResult
        val doc = name ?: started.intent.getStringExtra(Intent.EXTRA_TITLE)!!
        // The reply reuses the started intent, so the activity handles it as the result of its own
        // request.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/$doc")))
        return doc
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles until [value] has held for a second: work the app started on its own threads has finished. */
    private fun steady(value: () -> Any?) {
        // The last value seen and the time it last changed; any change restarts the one-second
        // window.
        var last = value()
        var since = System.currentTimeMillis()
        // Each poll compares the value with the last one, resetting the clock when it differs;
        // waitFor ends once 1000 ms pass with no change.
        waitFor { value().let { if (it != last) { last = it; since = System.currentTimeMillis() } }; System.currentTimeMillis() - since > 1000 }
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Calls the activity's handler with the toolbar's real menu item, as a tap on it would, so
     * checkable items and titles change on that item.
     */
    private fun menu(activity: MainActivity, id: Int) =
        activity.onOptionsItemSelected(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id))

    /**
     * Reads the features a GeoJSON source now holds; a source without a collection gives an empty
     * list rather than null.
     */
    private fun source(activity: MainActivity, id: String) =
        activity.mapboxMap.style!!.getSourceAs<GeoJsonSource>(id)!!.featureCollection?.features().orEmpty()

    /**
     * Calls every long-click listener the map's gesture plugin holds, as a long press at that
     * point would.
     */
    private fun longPress(activity: MainActivity, p: Point) =
        activity.findViewById<MapView>(R.id.mapView).gestures.onMapLongClickListeners.forEach { it.onMapLongClick(p) }

    private fun tap(activity: MainActivity, p: Point) =
        activity.findViewById<MapView>(R.id.mapView).gestures.onMapClickListeners.forEach { it.onMapClick(p) }

    /** The features that [layer] draws anywhere on the map, through its filter. */
    private fun rendered(activity: MainActivity, layer: String) = mutableListOf<Feature>().also { found ->
        activity.mapboxMap.queryRenderedFeatures(RenderedQueryGeometry.valueOf(ScreenBox(ScreenCoordinate(-1e9, -1e9), ScreenCoordinate(1e9, 1e9))),
            RenderedQueryOptions(listOf(layer), null)) { r -> r.value!!.forEach { found.add(it.queriedFeature.feature) } }
    }

    /**
     * Builds n comma-separated DOA values, all 1 except a peak of 10 at index 45; with n = 361
     * that is indices 0 to 360.
     */
    private fun doa(n: Int) = (0 until n).joinToString(",") { if (it == 45) "10" else "1" }

    @Test
    fun loadLogPlotsEachLayoutAndStopsAtABadLine() {
        // Latitude and longitude followed by three numbers: the five fields every layout below
        // shares after the timestamp.
        val head = "51.5,-0.1,10,12,45"
        // The first line stops after those five fields and the second adds two more: the shortest
        // layouts the loader takes.
        File(dir, "old.csv").writeText("1700000000000,$head\n1700000001000,$head,7.5,-30\n")
        // Each line carries a frequency, antenna fields and 361 DOA values; the two lines differ
        // in frequency.
        File(dir, "wide.csv").writeText("1700000000000,$head,7.5,-30,433920000,UCA,100,GPS,${doa(361)}\n1700000001000,$head,7.5,-30,446000000,UCA,100,GPS,${doa(361)}\n")
        // The bad third line must end the read, so the fourth record is never loaded.
        File(dir, "n.csv").writeText(listOf(doaRecord(1700000000000, 45, 433920000, 51.5, -0.1),
            doaRecord(1700000001000, 45, 433920000, 51.51, -0.1), "bad", doaRecord(1700000002000, 45, 433920000, 51.52, -0.1)).joinToString("\n"))
        val activity = start()
        // Switches the bearing lines on: from launch, one toggle of this item makes the line layer
        // visible.
        menu(activity, R.id.action_show_lines)
        // Each case gives a file, the frequencies it should yield and how many points it plots;
        // wide.csv finds two frequencies but plots one.
        for ((name, freqs, plotted) in listOf(Triple("old.csv", listOf(100L), 2), Triple("wide.csv", listOf(433920000L, 446000000L), 1),
            Triple("n.csv", listOf(433920000L), 2))) {
            pick(activity, R.id.fab_loadLog, name)
            // Every plotted point also draws two bearing-line features, so both sources must reach
            // their counts before checking.
            waitFor { source(activity, "DATAPOINTS_SOURCE_ID").size == plotted && source(activity, "bearing-line-source").size == 2 * plotted }
            assertEquals(freqs, activity.freqsFound)
            assertEquals("Log File: $name", activity.tvLogName!!.text.toString())
            // Only the layouts with DOA values fill the array, and the peak written at index 45
            // reads back as 10.
            assertEquals(if (name == "old.csv") null else 10f, activity.logEntries[0].doaArray.getOrNull(45))
            // After a load the camera sits on the second entry's latitude.
            assertEquals(activity.logEntries[1].latitude, activity.mapboxMap.cameraState.center.latitude(), 1e-9)
        }
        // Only n.csv holds a bad line, so the latest toast comes from its load, the last of the
        // three.
        assertEquals(app.getString(R.string.unable_to_read_file_exception), toast())
        // The entries kept are those read before the bad line: 51.5 and 51.51, not 51.52.
        assertEquals(listOf(51.5, 51.51), activity.logEntries.map { it.latitude })
        // A loaded log also renders the heat map image into its image source, which may finish
        // after the points are drawn.
        waitFor { activity.mapboxMap.style!!.getSourceAs<ImageSource>("heatmap-image-source-id")?.image != null }
    }

    @Test
    fun loadedLogsEstimateWhereTheirBearingsCross() {
        // Stations A (51.5, -0.1) and B (51.5, -0.08) bear 45° and 315°: the lines cross 0.69 km north of their midpoint.
        val cross = Point.fromLngLat(-0.09, 51.5062)
        // Accepts a point whose longitude and latitude differences together stay under 0.003
        // degrees of the expected crossing.
        fun near(p: Point?) = p != null && abs(p.longitude() - cross.longitude()) + abs(p.latitude() - cross.latitude()) < 0.003
        // A log without DOA values is estimated from where its lines meet; with no live DOA only the ring is drawn.
        File(dir, "cross.csv").writeText("1700000000000,51.5,-0.1,0,0,45\n1700000001000,51.5,-0.08,0,0,315\n")
        val activity = start()
        pick(activity, R.id.fab_loadLog, "cross.csv")
        waitFor { near(activity.heatMap.getGridCentroid()) && source(activity, "circle-loc-source").size == 1 }
        // 130 entries kept with a manual heading of 90°, now set to 0°: each DOA array (10 within 5° of its
        // bearing) turns by the manual bearing; only entry 3 is from B, and a first load sums every entry.
        fun row(i: Int) = (if (i == 3) "51.5,-0.08,90,0,315" else "51.5,-0.1,90,0,45") + ",8,-40,433920000,UCA,100,MANUAL," +
            (0 until 361).joinToString(",") { if (abs((it - (if (i == 3) 45 else 315) + 540) % 360 - 180) <= 5) "10" else "1" }
        // Timestamps one millisecond apart keep all 130 rows distinct and in order.
        File(dir, "manual.csv").writeText((0 until 130).joinToString("\n") { "${1700000000000 + it},${row(it)}" })
        pick(activity, R.id.fab_loadLog, "manual.csv")
        // Loading 130 entries with 361 values each takes longer, so waitFor is given 30_000 rather
        // than the limit the other calls use.
        waitFor(30_000) { activity.logEntries.size == 130 && near(activity.heatMap.getGridCentroid()) }
    }

    @Test
    fun saveLogWritesHeldEntriesToANewDocumentAndAppendsLaterBlocks() {
        var requests = 0
        // The served record's timestamp moves on by 2000 with each request, so every block fetched
        // has its own timestamp.
        TestSupport.serve(8081) { doaRecord(1_700_000_000_000 + 2000L * requests++, 45, 433920000, 51.5, -0.1) }
        // The address is committed before start so the fetch reaches the local server on port
        // 8081.
        prefs.edit().putString("pref_server_address", "127.0.0.1").commit()
        val activity = start()
        val doaButton = activity.findViewById<View>(R.id.fab_update)
        // The first click starts fetching, the second stops it; once two entries arrive there is
        // enough to save.
        doaButton.performClick()
        waitFor { activity.logEntries.size >= 2 }
        doaButton.performClick()
        steady { activity.logEntries.size } // a block already fetched may still be logged
        val held = activity.logEntries.map { it.timeStamp }
        // With no name given, pick() saves under the title the app proposed.
        val name = pick(activity, R.id.fab_saveLog)
        // The proposed title is six digits, a dash, six digits and .csv; the name is the failure
        // message.
        assertTrue(name, name.matches(Regex("\\d{6}-\\d{6}\\.csv")))
        assertEquals("Log File: $name", activity.tvLogName!!.text.toString())
        val file = File(dir, name)
        // The new document holds exactly the held entries, one line each, in the order kept.
        assertEquals(held, file.readLines().map { it.substringBefore(",").toLong() })
        // Saving writes the entries out without clearing them.
        assertEquals(held, activity.logEntries.map { it.timeStamp })
        doaButton.performClick()
        // Fetching again appends later blocks to the same document, so its line count grows past
        // the held entries.
        waitFor { file.readLines().size > held.size }
        doaButton.performClick()
        // Each appended line splits into 377 comma-separated fields.
        assertEquals(377, file.readLines().last().split(",").size)
    }

    @Test
    fun longPressAddsANamedTowerAndLongPressOnATowerDeletesIt() {
        val activity = start()
        // A second handle on the towers database, read to see what the dialog stored.
        val db = MyDBHandler(activity, null, null, 1)
        val here = Point.fromLngLat(-0.1, 51.5)
        // An empty name is tried first: it is turned away with a toast and adds no tower, so only
        // Hill is stored.
        for (name in listOf("", "Hill")) {
            longPress(activity, here)
            dialog().findViewById<View>(R.id.tvAddMarker).performClick()
            dialog().findViewById<EditText>(R.id.txt_name).setText(name)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            if (name.isEmpty()) assertEquals(app.getString(R.string.input_correct_data), toast())
        }
        assertEquals(listOf("Hill"), db.getTowers().map { it.name })
        waitFor { source(activity, "tower-source").map { it.getStringProperty("name") } == listOf("Hill") }
        val menuBefore = dialog()
        longPress(activity, here) // no callout shown: the marker menu, not a delete
        // A different dialog from the one before shows the long press opened a new menu.
        assertNotSame(menuBefore, dialog())
        assertTrue(dialog().findViewById<View>(R.id.tvAddMarker).isShown)
        assertEquals(listOf("Hill"), db.getTowers().map { it.name })
        dialog().dismiss()
        // Tapping the tower shows its callout, drawn as a style image named after the tower.
        tap(activity, here)
        waitFor { activity.mapboxMap.style!!.hasStyleImage("Hill") }
        // With the callout shown, a long press on the tower deletes it instead of opening the
        // menu.
        longPress(activity, here)
        waitFor { source(activity, "tower-source").isEmpty() }
        assertEquals(app.getString(R.string.marker_delete_successful), toast())
        assertTrue(db.getTowers().isEmpty())
    }

    @Test
    fun longPressMenuMovesGridNavigatesCopiesAndOpensMaps() {
        val activity = start()
        val there = Point.fromLngLat(2.3, 48.85)
        // Each choice long-presses the same point, clicks one menu item and checks the menu closed
        // before the main looper runs its work.
        fun choose(item: Int) {
            longPress(activity, there)
            dialog().findViewById<View>(item).performClick()
            assertFalse(dialog().isShowing)
            idle()
        }
        choose(R.id.tvMoveGrid)
        // Moving the grid sets its centre to the point that was pressed.
        waitFor { activity.heatMap.gridCenter == there }
        choose(R.id.tvCopyCoordinates)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text gives latitude first, then longitude, unlike Point's longitude-first
        // order.
        assertEquals("48.85, 2.3", clipboard.primaryClip!!.getItemAt(0).text)
        choose(R.id.tvOpenGoogleMaps)
        // The geo URI also puts latitude before longitude, both as the location and as its query.
        assertEquals("geo:48.85,2.3?q=48.85,2.3", shadowOf(activity).nextStartedActivity.dataString)
        choose(R.id.tvNavigate)
        // Navigation places a NavigationFragment in its container.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.navigation_fragment) is NavigationFragment)
    }

    @Test
    fun tapsToggleLogPointAndTowerCallouts() {
        // The tower is stored before the activity starts so it is drawn when the map loads.
        MyDBHandler(app, null, null, 1).addTower(RadioTower().apply { name = "Hill"; latitude = 50.0; longitude = 1.0 })
        // Both layers start shown, the same flags that pausing the screen saves.
        prefs.edit().putBoolean("savedTowerState", true).putBoolean("savedLogState", true).commit()
        File(dir, "taps.csv").writeText(doaRecord(1700000000000, 45, 433920000, 51.5, -0.1) + "\n" + doaRecord(1700000001000, 90, 433920000, 51.51, -0.1))
        val activity = start()
        pick(activity, R.id.fab_loadLog, "taps.csv")
        waitFor { source(activity, "DATAPOINTS_SOURCE_ID").size == 2 && source(activity, "tower-source").size == 1 }
        steady { activity.polyLineTask } // redraws started at launch may still be on their way
        val style = activity.mapboxMap.style!!
        fun selected() = source(activity, "DATAPOINTS_SOURCE_ID").map { it.getBooleanProperty("selected") }
        // A tap on the second point selects it; its callout image and its 360° plot are named "1".
        tap(activity, Point.fromLngLat(-0.1, 51.51))
        waitFor { style.hasStyleImage("1") }
        // Only the tapped point is selected; the first stays unselected.
        assertEquals(listOf(false, true), selected())
        assertEquals(listOf("1"), rendered(activity, "CALLOUT_LAYER_ID").map { it.getStringProperty("name") })
        assertEquals(1, rendered(activity, "doa360-layer").size)
        // The 360° log source holds one feature, for the selected point only, marked as selected.
        val plot = source(activity, "full360-log-source").single()
        assertEquals("1", plot.getStringProperty("name"))
        assertTrue(plot.getBooleanProperty("selected"))
        // A tap far from any point or tower clears the selection and removes the callout image.
        tap(activity, Point.fromLngLat(5.0, 45.0))
        waitFor { !style.hasStyleImage("1") }
        assertEquals(listOf(false, false), selected())
        // The 360° plot feature stays in its source but is no longer selected, so its layer draws
        // nothing.
        assertFalse(source(activity, "full360-log-source").single().getBooleanProperty("selected"))
        assertTrue(rendered(activity, "CALLOUT_LAYER_ID").isEmpty() && rendered(activity, "doa360-layer").isEmpty())
        val tower = Point.fromLngLat(1.0, 50.0)
        tap(activity, tower)
        waitFor { style.hasStyleImage("Hill") }
        // A second tap on the same tower hides its callout again.
        tap(activity, tower)
        waitFor { !style.hasStyleImage("Hill") }
    }

    @Test
    fun optionsMenuTogglesLayersAndCyclesEstimateMode() {
        val activity = start()
        val style = activity.mapboxMap.style!!
        // Visibility of the line, marker, tower, tower callout, raster and estimate circle layers,
        // in that order.
        fun shown() = listOf("lineLayer", "MARKER_LAYER_ID", "tower-layer", "tower-callout-layer", "raster-layer-id", "circle-loc-layer")
            .map { style.getLayer(it)!!.visibility }
        val toggles = listOf(R.id.action_show_lines, R.id.action_show_towers, R.id.action_show_estimate)
        toggles.forEach { menu(activity, it) }
        // From launch one toggle of each item shows the lines and markers and hides the tower and
        // estimate layers.
        waitFor { shown() == listOf(VISIBLE, VISIBLE, NONE, NONE, NONE, NONE) }
        // A second toggle of each flips every layer back.
        toggles.forEach { menu(activity, it) }
        waitFor { shown() == listOf(NONE, NONE, VISIBLE, VISIBLE, VISIBLE, VISIBLE) }
        val mode = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_estimate_mode)
        assertTrue(mode.isVisible)
        // Each selection moves the mode on one step and updates the item's title with it: DOA Avg,
        // Grid Centroid, then Auto.
        val titles = (1..3).map { menu(activity, R.id.action_estimate_mode); mode.title.toString() to activity.estimateModeState }
        assertEquals(listOf("Nav Mode: DOA Avg" to "DOA Avg", "Nav Mode: Grid Centroid" to "Grid Centroid", "Nav Mode: Auto" to "Auto"), titles)
    }

    @Test
    fun optionsMenuOpensScreensAndDeletesOfflineMapsAfterAsking() {
        val activity = start()
        // Each item must start its own screen, checked by the class the started intent names.
        for ((item, screen) in listOf(R.id.action_settings to SettingsActivity::class.java,
            R.id.action_server_settings to WebViewActivity::class.java, R.id.action_search to SearchPlacesActivity::class.java)) {
            menu(activity, item)
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        // The download item shows its details dialog as a fragment, which appears only after the
        // main looper runs.
        menu(activity, R.id.action_download)
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("DownloadDetailsDialog") is DownloadingDetailsDialogFragment)
        // Confirming the dialog with zoom 12 and the name Home creates a tile region with that id.
        activity.onDownloadingDetailsPositiveClicked(Dialog(activity), 12, "Home")
        // Lists the ids of every tile region the default tile store holds, filled in by the
        // callback.
        fun regions() = mutableListOf<String>().also { ids -> TileStore.create().getAllTileRegions { r -> r.value!!.forEach { ids.add(it.id) } } }
        waitFor { regions() == listOf("Home") }
        menu(activity, R.id.action_delete_offline_maps)
        // The delete item only asks first: the region is still there while the dialog is open.
        assertEquals(app.getString(R.string.title_delete_offline), shadowOf(dialog()).title)
        assertEquals(listOf("Home"), regions())
        // Confirming deletes every region and shows a toast once the main looper has run.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<String>(), regions())
        assertEquals(app.getString(R.string.offline_deleted_toast), toast())
    }
}
