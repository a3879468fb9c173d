/*
 * Drives each screen the map screen opens through its real activity under Robolectric (settings,
 * the receiver web page, place search, offline regions, the navigation pane and the first-start
 * permission dialogs), checking what each screen shows and what it hands back to the map. Every
 * activity is started through open, which records its controller so tearDown can close them all
 * and reset the app singletons after each test. A screen reached from the map is built from the
 * very Intent the map fired, while the map controller is paused and stopped, and the map is later
 * restarted and resumed so its state can be checked after it returns to the front. Work posted to
 * the main looper is run by idle(); other waits go through TestSupport.waitFor.
 */
package com.quatevik.krakendoa.presentation

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.mapbox.common.TileStore
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.TestSupport
import com.quatevik.krakendoa.presentation.activities.MainActivity
import com.quatevik.krakendoa.presentation.activities.SearchPlacesActivity
import com.quatevik.krakendoa.presentation.activities.SettingsActivity
import com.quatevik.krakendoa.presentation.activities.WebViewActivity
import com.quatevik.krakendoa.presentation.fragments.EmptyFragment
import com.quatevik.krakendoa.presentation.fragments.NavigationFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The screens the map screen opens (jobs 9-13, 16), each through the real activities. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The default shared preferences, read directly to compare with what the settings screen shows
     * and keeps.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Every controller started through open, in start order; tearDown closes all of them, and the
     * permission test recreates the last one.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        // close() drives each activity through its remaining lifecycle to destroyed, so no
        // activity outlives its test; the singletons are reset afterwards so the next test starts
        // from a fresh app state.
        opened.forEach { it.close() }
        TestSupport.resetAppSingletons()
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the controller returned holds
     * a shown, resumed activity; a null intent lets Robolectric build a default one.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup()

    /**
     * Runs the tasks queued on the main looper, which Robolectric's paused looper mode otherwise
     * leaves waiting (dialogs, posted callbacks, toasts).
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openMap() = TestSupport.startMap()

    /** Picks the menu item on the map screen and opens the screen it starts, the map screen stopped meanwhile. */
    private inline fun <reified T : Activity> openFromMenu(map: ActivityController<MainActivity>, item: Int): T {
        shadowOf(map.get()).clickMenuItem(item)
        // nextStartedActivity removes and returns the next intent from the started-activity queue,
        // so this is the one the menu item fired only if no earlier start was left unread.
        val intent = shadowOf(map.get()).nextStartedActivity
        // Fails at once if the menu item started a screen other than the one named by the type
        // parameter.
        assertEquals(T::class.java.name, intent.component!!.className)
        // Stopping the map mirrors it going behind the new screen, so a later restart().resume()
        // replays its return to the front.
        map.pause().stop()
        return open(T::class.java, intent).get()
    }

    /**
     * The cast and !! make the test fail if no fragment has this tag, if it is of another type, or
     * if its dialog has not been created yet.
     */
    private fun dialogOf(main: MainActivity, tag: String) = (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    @Test
    fun settingsShowValuesRejectBadInputAndSaveGoodInputForTheMap() {
        val map = openMap()
        val settings = openFromMenu<SettingsActivity>(map, R.id.action_settings)
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settingsFragment) as PreferenceFragmentCompat
        // Walks nested groups recursively; other preference types are skipped.
        fun check(group: PreferenceGroup) {
            for (i in 0 until group.preferenceCount) when (val p = group.getPreference(i)) {
                is PreferenceGroup -> check(p)
                is EditTextPreference, is ListPreference -> {
                    // !! requires every text or list preference to have a stored string before the
                    // settings screen is checked.
                    val stored = prefs.getString(p.key, null)!!
                    // The summary must equal the stored string or the same number, so a stored
                    // "100.0" shown as "100" passes; text that is not a number and differs from
                    // the store throws NumberFormatException rather than failing with this
                    // message.
                    assertTrue("${p.key}: ${p.summary} vs $stored", p.summary == stored || p.summary.toString().toDouble() == stored.toDouble())
                }
            }
        }
        check(fragment.preferenceScreen)
        val grid = fragment.findPreference<EditTextPreference>("pref_log_gridsize")!!
        // Opens the preference's edit dialog, replaces its text and presses OK, idling after the
        // click so the dialog exists and again after OK so listeners and any toast have run.
        fun enter(text: String, field: EditTextPreference = grid) {
            field.performClick()
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // 5 is below the minimum, so a toast names the limit and both the summary and the stored
        // value keep 100.
        enter("5")
        assertEquals("Must be greater than 9. Default is 100.", ShadowToast.getTextOfLatestToast())
        assertEquals("100", grid.summary)
        assertEquals("100", prefs.getString("pref_log_gridsize", null))
        // Empty text, a lone sign or dot, and integers past Int's range are refused; each value stays.
        for ((key, bad) in listOf("pref_logging_stationary_threshold" to "", "pref_log_period" to "", "pref_log_plot_skip" to "99999999999",
                "pref_log_gridsize" to "", "pref_bearing_average_size" to "", "pref_numactivations" to "99999999999", "pref_log_plot_length" to ".",
                "pref_detect_length" to "", "pref_pwr" to "-", "pref_manual_direction" to "", "pref_manual_lat" to "-", "pref_manual_lng" to "")) {
            val stored = prefs.getString(key, null)
            enter(bad, fragment.findPreference(key)!!)
            // The key is the assertion message, naming the field that accepted bad input.
            assertEquals(key, stored, prefs.getString(key, null))
        }
        // A valid value changes both the summary and, through it, what the map reads.
        enter("250")
        assertEquals("250", grid.summary)
        // The screen's own back button must finish the settings activity, not only leave a
        // fragment.
        settings.findViewById<View>(R.id.backButton).performClick()
        assertTrue(settings.isFinishing)
        // The map reads the new grid size, 250, once it is back in front.
        map.restart().resume()
        assertEquals(250, map.get().gridSize)
    }

    @Test
    fun serverSettingsLoadTheReceiverPageOnPort8080() {
        val map = openMap()
        // Settings reject a port, but a stored one (set before that check) is dropped here.
        prefs.edit().putString("pref_server_address", "192.168.4.1:8081").commit()
        // The address above was written with commit(), which stores it synchronously, so it is in
        // place before the web screen starts.
        val web = openFromMenu<WebViewActivity>(map, R.id.action_server_settings)
        assertEquals("http://192.168.4.1:8080", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun searchByNameAndByCoordinatesReturnsThePlaceToTheMap() {
        val map = openMap()
        val main = map.get()
        // One full search round trip: start search for a result, type, tap the first row, hand the
        // result back to the map and bring the map to the front again.
        fun pick(query: String, expected: String) {
            shadowOf(main).clickMenuItem(R.id.action_search)
            // Search is started for a result, so request.intent is later used to route the answer
            // back through receiveResult.
            val request = shadowOf(main).nextStartedActivityForResult
            map.pause().stop()
            val search = open(SearchPlacesActivity::class.java, request.intent).get()
            val input = search.findViewById<EditText>(R.id.searchPlaceEditText)
            val nothingFound = search.findViewById<View>(R.id.nothingFoundView)
            val list = search.findViewById<RecyclerView>(R.id.searchPlacesResultsList)
            // Query, then a miss, then the query again: the not-found view must appear only for
            // the miss and vanish again, so results are known to refresh on each text change.
            for (text in listOf(query, "no such place", query)) {
                input.setText(text)
                TestSupport.waitFor { (nothingFound.visibility == View.VISIBLE) == (text != query) }
            }
            // Waits until the list has laid out a first row before reading it.
            TestSupport.waitFor { list.findViewHolderForAdapterPosition(0) != null }
            val row = list.findViewHolderForAdapterPosition(0)!!.itemView
            assertEquals(expected, row.findViewById<TextView>(R.id.placeAutocompleteName).text)
            row.performClick()
            TestSupport.waitFor { search.isFinishing }
            // Robolectric does not pass a finished activity's result to its caller on its own, so
            // the intent search set is delivered to the map by hand with RESULT_OK.
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
            map.restart().resume()
            idle()
        }
        pick("eiffel", "Eiffel Tower")
        // !! fails the test if the style holds no GeoJSON source under this id.
        val results = main.mapboxMap.style!!.getSourceAs<GeoJsonSource>("search-results-source")!!
        // The point is plotted from a background coroutine.
        TestSupport.waitFor { results.featureCollection != null }
        // single() fails unless exactly one feature was plotted for the pick.
        val plotted = results.featureCollection!!.features()!!.single()
        assertEquals("Eiffel Tower", plotted.getStringProperty("title"))
        assertEquals(48.8584, main.mapboxMap.cameraState.center.latitude(), 1e-9)
        // Text of two numbers is taken as latitude, then longitude: "51.5, -0.12" is listed under
        // that same text and the camera ends at latitude 51.5, longitude -0.12.
        pick("51.5, -0.12", "51.5, -0.12")
        assertEquals(-0.12, main.mapboxMap.cameraState.center.longitude(), 1e-9)
        assertEquals(51.5, main.mapboxMap.cameraState.center.latitude(), 1e-9)
    }

    @Test
    fun offlineRegionDownloadsCancelsAndIsDeleted() {
        val main = openMap().get()
        // At zoom 10 the download dialog reports "Maximum depth: 10"; moving its bar to progress
        // 10 shows depth 12.
        main.mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(2.29, 48.85)).zoom(10.0).build())
        // ids is filled inside the callback, so this only works because getAllTileRegions calls
        // back before it returns; otherwise the empty list would be returned.
        fun regions(): List<String> {
            var ids = emptyList<String>()
            TileStore.create().getAllTileRegions { ids = it.value!!.map { r -> r.id } }
            return ids
        }
        // Opens the download dialog, checks the depth label, has a blank name refused with a
        // toast, then submits the name and returns the progress dialog that follows.
        fun startDownload(name: String): Dialog {
            shadowOf(main).clickMenuItem(R.id.action_download)
            idle()
            val details = dialogOf(main, "DownloadDetailsDialog")
            assertEquals("Maximum depth: 10", details.findViewById<TextView>(R.id.depthText).text)
            details.findViewById<SeekBar>(R.id.depthSeekBar).progress = 10
            assertEquals("Maximum depth: 12", details.findViewById<TextView>(R.id.depthText).text)
            details.findViewById<EditText>(R.id.regionNameEditText).setText("")
            details.findViewById<Button>(R.id.positiveButton).performClick()
            assertEquals(main.getString(R.string.must_input), ShadowToast.getTextOfLatestToast())
            details.findViewById<EditText>(R.id.regionNameEditText).setText(name)
            details.findViewById<Button>(R.id.positiveButton).performClick()
            // Runs the pending fragment transaction so the progress dialog can be found by its tag
            // straight away.
            main.supportFragmentManager.executePendingTransactions()
            return dialogOf(main, "DownloadProgressDialog")
        }
        val progress = startDownload("Paris")
        // Idling lets the whole load run its posted steps to the end before anything is read.
        idle()
        assertEquals(main.getString(R.string.offline_end_progress_success), ShadowToast.getTextOfLatestToast())
        // The description reads done/required tiles, so after a full load both halves are equal.
        val tiles = progress.findViewById<TextView>(R.id.downloadingTextDescription).text.split("/")
        assertEquals(tiles[0], tiles[1])
        assertEquals("100%", progress.findViewById<TextView>(R.id.downloadingTextPercentage).text)
        assertTrue(progress.findViewById<TextView>(R.id.capacityTextDescription).text.endsWith("/1000"))
        // Once the load is done, the neutral button reads as done and only closes the dialog; the
        // finished region must stay stored under its name.
        assertEquals(main.getString(R.string.dialog_downloading_done), progress.findViewById<Button>(R.id.neutralButton).text)
        progress.findViewById<Button>(R.id.neutralButton).performClick()
        assertTrue("Paris" in regions())

        // No idle between the start and the click, so the load is canceled before its first posted
        // step runs; Lyon never reaches the store and a canceled toast shows.
        startDownload("Lyon").findViewById<Button>(R.id.neutralButton).performClick()
        idle()
        assertEquals(main.getString(R.string.dialog_downloading_canceled), ShadowToast.getTextOfLatestToast())
        assertFalse("Lyon" in regions())

        // This confirmation is a framework android.app.AlertDialog, unlike the androidx one in
        // settings, hence the different cast; after OK and an idle, no region is left.
        shadowOf(main).clickMenuItem(R.id.action_delete_offline_maps)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<String>(), regions())
        assertEquals(main.getString(R.string.offline_deleted_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun navigationOpensForTheEstimateAndCancels() {
        val main = openMap().get()
        val fab = main.findViewById<View>(R.id.fab_navigation)
        // With no estimated point the button only shows a toast and opens nothing.
        fab.performClick()
        assertEquals(main.getString(R.string.no_navigation_estimated_point), ShadowToast.getTextOfLatestToast())
        main.mapViewModel.setEstimatedLocation(Point.fromLngLat(2.29, 48.85))
        fab.performClick()
        idle()
        val pane = main.supportFragmentManager.findFragmentById(R.id.navigation_fragment) as NavigationFragment
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.navigation_fragment).visibility)
        // The destination shows latitude before longitude with five decimals:
        // Point.fromLngLat(2.29, 48.85) reads "48.85000, 2.29000".
        assertEquals("Destination: 48.85000, 2.29000", pane.requireView().findViewById<TextView>(R.id.navigationDestinationText).text)
        // The pane's own map must load the navigation style the view model holds and be centred on
        // the destination.
        val paneMap = pane.requireView().findViewById<com.mapbox.maps.MapView>(R.id.navigationMapView).getMapboxMap()
        assertEquals(main.mapViewModel.currentNavigationMapStyle.value, paneMap.getStyle()!!.styleURI)
        assertEquals(48.85, paneMap.cameraState.center.latitude(), 1e-9)
        // Cancel swaps EmptyFragment into the container, hides it and clears navigationStarted; !!
        // fails if that value was never set.
        pane.requireView().findViewById<Button>(R.id.navigationCancelButton).performClick()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.navigation_fragment) is EmptyFragment)
        assertEquals(View.GONE, main.findViewById<View>(R.id.navigation_fragment).visibility)
        assertFalse(main.mapViewModel.navigationStarted.value!!)
    }

    @Test
    fun deniedLocationOffersAppSettingsOrExitAndGrantedAsksNotifications() {
        /** A first start: location is asked, and answered with [result]. */
        fun firstStart(result: Int): MainActivity {
            // A fresh MainActivity asks for fine location on its own start, which is read from its
            // shadow as the last request.
            val main = open(MainActivity::class.java).get()
            // Notifications are reported disabled before the location answer is given, so every
            // later step sees them off.
            shadowOf(main.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
            // A grant is also recorded on the application shadow, so a permission check by the app
            // agrees with the answer delivered next.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            // Robolectric does not answer permission requests by itself, so the result is
            // delivered by hand with the request's own code.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            idle()
            return main
        }
        val main = firstStart(PackageManager.PERMISSION_DENIED)
        // After a denial, the dialog's positive button opens this app's details page in system
        // settings.
        dialogOf(main, "GoToSettingsDialogFragment").findViewById<Button>(R.id.positiveButton).performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${main.packageName}", settings.dataString)
        // A second denied start makes a new activity, which is now last in opened.
        firstStart(PackageManager.PERMISSION_DENIED)
        // A rotation rebuilds the dialog, which then answers the new screen.
        val closing = opened.last().recreate().get() as MainActivity
        dialogOf(closing, "GoToSettingsDialogFragment").findViewById<Button>(R.id.negativeButton).performClick()
        // The negative button closes the app by finishing the recreated activity.
        assertTrue(closing.isFinishing)
        val granted = firstStart(PackageManager.PERMISSION_GRANTED)
        // Once location is granted, the next request the activity makes is for notifications.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(granted).lastRequestedPermission.requestedPermissions.single())
    }
}
