package com.quatevik.krakendoa.presentation.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.provider.OpenableColumns
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.db.MyDBHandler
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.data.models.RadioTower
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.utils.HeatMap
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.viewport.viewport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.FileOutputStream

// Main activity: opening and reading log files, redrawing the heat map and log
// lines, saving view state on pause, the exit dialog, and adding a radio tower marker.
// Members used here and declared elsewhere in this class:
//   val mapViewModel: MapViewModel
//   val sharedPref: SharedPreferences
//   fun readLogEntries(): ArrayList<LogEntry>
//   fun drawLogLines()
//   suspend fun drawHeatMap()
//   fun plotTowers()
//   fun plotSearchCenter(center: Point, title: String)
class MainActivity : AppCompatActivity(), PermissionsListener,
    GoToSettingsDialogFragment.Callback, DownloadingDetailsDialogFragment.Callback,
    DownloadingProgressDialogFragment.Callback, OnMoveListener {

    private lateinit var mapView: MapView
    lateinit var mapboxMap: MapboxMap

    private var tvLogName: TextView? = null

    lateinit var loggingMode: String
    private var loggingStationaryThreshold: Int = 0
    lateinit var loggingModes: Array<String>

    var showEstimateItem: MenuItem? = null
    private var showLogMenuItem: MenuItem? = null
    private var showTowersItem: MenuItem? = null

    var logEntries: ArrayList<LogEntry> = ArrayList()
    private lateinit var dbHandler: MyDBHandler
    private var full360FeatureCollection: FeatureCollection? = null

    private var logFilePathUriString: String? = null

    lateinit var heatMap: HeatMap
        private set

    lateinit var freqsFound: ArrayList<Long>

    companion object

    // Invoked when the file chooser intent completes.
    private fun onLogFileOpened(data: Intent?, requestCode: Int) {
        // A null Uri's toString() yields "null", so this runs only when no log file is open yet
        // and more than one entry is held in memory.
        if (logFilePathUri.toString() == "null" && logEntries.size > 1) {
            if (requestCode == 1) {

                // Mode "wa" opens for writing in append mode. Only request 1 copies the in-memory
                // entries into the chosen file before it becomes the log file.
                val pfd = contentResolver.openFileDescriptor(data!!.data!!, "wa")
                pfd?.use {
                    FileOutputStream(it.fileDescriptor).use { fileOutputStream ->
                        // Write the log entries to the chosen file
                        for (s in logEntries) {
                            // One entry per line, using the entry's toString() form.
                            val math = s.toString() + "\n"
                            fileOutputStream.write(math.toByteArray())
                        }
                    }
                }
            }
        }

        logFilePathUri = data!!.data
        // Taking persistable read/write permission keeps access to the chosen document beyond this
        // activity instance.
        baseContext.contentResolver.takePersistableUriPermission(
            logFilePathUri!!,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )

        logFilePathUriString = logFilePathUri.toString()

        data.data?.let {
            contentResolver.query(it, null, null, null, null)
        }?.use { cursor ->
            // moving to first row
            val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A document URI query returns a single row, and its DISPLAY_NAME is shown as the log
            // name.
            cursor.moveToFirst()
            logFileText = "Log File: " + cursor.getString(nameIndex)
            tvLogName?.text = logFileText
            tvLogName?.setTextColor(Color.BLACK)
        }

        // Clearing these first keeps frequencies and the 360 collection from the previous file
        // from mixing with the new one.
        logEntries.clear()
        freqsFound.clear()
        full360FeatureCollection = null
        logEntries = readLogEntries()

        // Redrawing runs on the Default dispatcher, off the main thread.
        lifecycleScope.launch(Dispatchers.Default) {
            // redraw
            heatMap.resetHeatMap()
            // The grid centers on the middle entry (5 entries gives index 2, 4 entries gives index
            // 2). The size check avoids indexing an empty list.
            if (logEntries.size > 0) {
                val newPos = Point.fromLngLat(
                    logEntries[logEntries.size / 2].longitude,
                    logEntries[logEntries.size / 2].latitude
                )
                heatMap.checkAndUpdateGridCenter(newPos, true)
            }
            drawHeatMap()
            drawLogLines()
        }

        // Set map camera to center of track if entries exist
        if (logEntries.size > 0) {
            val point =
                Point.fromLngLat(
                    logEntries[logEntries.size / 2].longitude,
                    logEntries[logEntries.size / 2].latitude
                )
            // Setting the viewport to idle ends any camera-following state so it cannot override
            // the flyTo below.
            mapView.viewport.idle()
            // Flies to the track's middle point at zoom 12 over 1000 ms.
            mapboxMap.flyTo(
                CameraOptions.Builder().center(point).zoom(12.0).build(),
                MapAnimationOptions.Builder().duration(1000L).build()
            )
        }
    }

    // This method redraws log
    private fun showLogsReload() {
        // Here the grid centers on the last entry rather than the middle one.
        lifecycleScope.launch(Dispatchers.Default) {
            heatMap.resetHeatMap()
            if (logEntries.size > 0) {
                val newPos = Point.fromLngLat(
                    logEntries[logEntries.size - 1].longitude,
                    logEntries[logEntries.size - 1].latitude
                )
                heatMap.checkAndUpdateGridCenter(newPos, true)
            }
            drawHeatMap()
            drawLogLines()
        }
    }

    /**
     * The grid centers on the given position with no dependence on the log entries, so this also
     * works when the log is empty.
     */
    private fun showLogsReload(position: Point) {
        lifecycleScope.launch(Dispatchers.Default) {
            heatMap.resetHeatMap()
            heatMap.setGridCenter(position)
            drawHeatMap()
            drawLogLines()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled results are ignored. Requests 1, 2 and 101 all open a log file, and only
        // request 1 also writes existing entries into it.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                onLogFileOpened(data, requestCode)
            }
            if (requestCode == 2) {
                onLogFileOpened(data, requestCode)
            }
            if (requestCode == 101) {
                onLogFileOpened(data, requestCode)
            }
            // This is a search result. Bundle.getDouble returns 0.0 for a missing "lng" or "ltd"
            // key, and a missing title becomes an empty string.
            if (requestCode == 1001 && data != null) {
                val extras = data.extras
                if (extras != null) {
                    val lng: Double = extras.getDouble("lng")
                    val ltd: Double = extras.getDouble("ltd")
                    val title = extras.getString("title")
                    val newPos = Point.fromLngLat(lng, ltd)
                    plotSearchCenter(newPos, title ?: "")
                    mapViewModel.onLocationSearched(newPos)
                }
            }
        }
    }

    fun isVehicleMoving(speed: Float): Boolean {
        // The first logging mode always counts as moving. Otherwise speed must reach the
        // threshold, inclusive, and with the initial threshold of 0 any non-negative speed counts.
        if (loggingMode == loggingModes[0]) {
            return true
        }
        if (speed >= loggingStationaryThreshold) {
            return true
        }
        return false
    }

    override fun onPause() {
        // Save the current camera zoom level
        mapViewModel.saveCameraZoom(mapboxMap.cameraState.zoom)

        // Save the checkbox states
        sharedPref.edit(commit = true) {
            // commit = true writes synchronously before the activity may be stopped. A menu item
            // that is still null leaves its saved key unchanged.
            showLogMenuItem?.let { it1 -> putBoolean("savedLogState", it1.isChecked) }
            showTowersItem?.let { it1 -> putBoolean("savedTowerState", it1.isChecked) }
            showEstimateItem?.let { it1 -> putBoolean("savedEstimateState", it1.isChecked) }
        }

        // Check the current doa state
        if (mapViewModel.isDoaUpdating().value!!) {
            // If updating, disable
            mapViewModel.enableDOA(false)
        }
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        showExitDialog()
    }

    /**
     * Shows the exit dialog
     */
    private fun showExitDialog() {

        val mainActivity: Activity = this

        val builder: AlertDialog.Builder =
            AlertDialog.Builder(mainActivity)
                .setTitle(R.string.title_exit_dlg)
                .setMessage(R.string.message_exit)
                .setPositiveButton(R.string.exit) { dialog, which ->
                    // Finish this activity
                    mainActivity.finish()
                }
                .setNegativeButton(R.string.cancel_button) { dialog, which ->
                    dialog.dismiss() // Dismiss the dialog
                }


        builder.show()
    }

    /**
     * Show a custom dialog to capture the new marker's details
     */
    private fun showAddMarkerDialog(position: Point) {

        val mainActivity: MainActivity = this

        val builder: AlertDialog.Builder =
            AlertDialog.Builder(mainActivity)

        // A failure while inflating or showing the dialog is logged and toasted instead of
        // crashing the activity.
        try {

            val view =
                layoutInflater.inflate(R.layout.add_marker_dialog, null, false /*attachToRoot*/)
            val markerName = view.findViewById<EditText>(R.id.txt_name)
            val markerFreq = view.findViewById<EditText>(R.id.txt_frequency)
            val markerNote = view.findViewById<EditText>(R.id.txt_note)

            builder.setTitle(R.string.title_add_marker)
                .setView(view)
                .setPositiveButton(R.string.add_marker_button) { dialog, which ->
                    val tower = RadioTower()
                    tower.name = markerName.text.toString()
                    tower.frequency = markerFreq.text.toString()
                    tower.note = markerNote.text.toString()
                    tower.latitude = position.latitude()
                    tower.longitude = position.longitude()
                    // A tower with an empty name is not stored. Frequency and note are saved as
                    // raw text.
                    if (tower.name.isEmpty()) {
                        Toast.makeText(
                            this,
                            R.string.input_correct_data, Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // After saving, towers are replotted and the towers menu item is checked
                        // so the new marker is visible.
                        dbHandler.addTower(tower)
                        plotTowers()
                        showTowersItem?.isChecked = true
                    }
                }
                .setNegativeButton(R.string.cancel_button) { dialog, which ->
                    dialog.dismiss() // Dismiss the dialog
                }


            builder.show()
        } catch (exception: Exception) {
            Timber.e("Error showing marker dialog: " + exception.message)
            Toast.makeText(mainActivity, "Error showing marker dialog: " + exception.message, Toast.LENGTH_LONG).show()

        }
    }

}
