package com.quatevik.krakendoa.presentation.activities

import android.app.AlertDialog
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.utils.HeatMap
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.common.TileStore
import com.mapbox.maps.plugin.gestures.OnMoveListener
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class MainActivity : AppCompatActivity(),
    PermissionsListener,
    GoToSettingsDialogFragment.Callback,
    DownloadingDetailsDialogFragment.Callback,
    DownloadingProgressDialogFragment.Callback,
    OnMoveListener {

    lateinit var heatMap: HeatMap

    private var isMarkerShowing = false

    private var menu: Menu? = null
    private var tileStore: TileStore? = null

    internal var showEstimateItem: MenuItem? = null
    private var showLogMenuItem: MenuItem? = null
    private var showTowersItem: MenuItem? = null

    private var doaArraySize = 0

    internal var freq_filter: Long = 0

    override fun onContextItemSelected(item: MenuItem): Boolean {

        for (i in freqsFound.indices) {

            // Menu item ids are the frequencies converted with toInt(), so an item matches the
            // list entry whose truncated value equals its id.
            if (item.itemId == freqsFound[i].toInt())
            {
                var selectedFreq :Long  = -1

                // Id -1 stands for the first entry. When that entry is itself -1 and a second
                // exists, the second is picked instead, e.g. [-1, 433920000] selects 433920000.
                if (item.itemId == -1)
                {
                    if (freqsFound.first().toInt() == -1 && freqsFound.size >= 2)
                        selectedFreq = freqsFound[1]
                    else
                        selectedFreq = freqsFound.first()
                }
                else
                {
                    selectedFreq = freqsFound[i]
                }

                freq_filter = selectedFreq

                // Reset and redraw run off the main thread. navigationStarted is switched back to
                // Main below.
                lifecycleScope.launch(Dispatchers.Default) {
                    mapViewModel.resetAverager()
                    heatMap.resetHeatMap()
                    drawHeatMap()
                    drawLogLines()

                    // Throws if navigationStarted has no value yet.
                    if (mapViewModel.navigationStarted.value!!)
                    {
                        withContext(Dispatchers.Main)
                        {
                            navigationStarted(view)
                        }
                    }
                }
                return true
            }
        }

        // Ids matching no found frequency go to the default handling.
        return super.onContextItemSelected(item)
    }

    override fun onCreateOptionsMenu(
        menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_main, menu)

        // Store the reference to the menu options
        this.menu = menu

        showLogMenuItem = menu.findItem(R.id.action_show_lines)
        showTowersItem  = menu.findItem(R.id.action_show_towers)
        showEstimateItem = menu.findItem(R.id.action_show_estimate)

        showEstimateModeMenuItem = menu.findItem(R.id.action_estimate_mode)

        // Only the log-lines check is restored from preferences; towers and estimate always start
        // checked.
        showLogMenuItem?.isChecked = sharedPref.getBoolean("savedLogState", false)

        showTowersItem?.isChecked = true

        showEstimateItem?.isChecked = true

        return true
    }

    private var showEstimateModeMenuItem: MenuItem? = null
    private var estimateModeState: String? = null

    /**
     * Cycles Auto → DOA Avg → Grid Centroid → Auto. While estimateModeState is null or any other
     * value, no branch matches and the title stays unchanged. Needs the menu to be created first,
     * because of the !! on the menu item.
     */
    private fun setEstimateMode() {

        if (estimateModeState == "Auto")
        {
            estimateModeState = "DOA Avg"
            showEstimateModeMenuItem!!.title = "Nav Mode: DOA Avg"
        }
        else if (estimateModeState == "DOA Avg")
        {
            estimateModeState = "Grid Centroid"
            showEstimateModeMenuItem!!.title = "Nav Mode: Grid Centroid"
        }
        else if (estimateModeState == "Grid Centroid")
        {
            estimateModeState = "Auto"
            showEstimateModeMenuItem!!.title = "Nav Mode: Auto"
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.action_settings -> {
                heatMap.gridReset()
                startActivity(Intent(this, SettingsActivity::class.java))
                return true
            }

            // Type 1 selects the offline-map wording and the deletion of cached tiles.
            R.id.action_delete_offline_maps -> showDeleteDialog(1)
            R.id.action_server_settings -> {
                startActivity(Intent(this, WebViewActivity::class.java))
                return true
            }
            R.id.action_show_lines -> {
                item.isChecked = !item.isChecked
                drawLogLines()
            }

            R.id.action_show_estimate -> {
                item.isChecked = !item.isChecked
                lifecycleScope.launch(Dispatchers.Default) {
                    drawHeatMap()

                }

            }
            R.id.action_exit -> showExitDialog()

            R.id.action_show_towers -> showTowerMarkers(item)

            R.id.action_download ->     showDownloadingDetailsDialog()

            R.id.action_search -> showSearch()

            R.id.action_estimate_mode ->setEstimateMode()
        }

        // Items without an early return also reach the default handling, and its result is
        // returned.
        return super.onOptionsItemSelected(item)
    }

    private fun showSearch() {
        val intent = Intent(
            this,
            SearchPlacesActivity::class.java
        )
        // Request code 1001 marks the result as coming from the place search.
        startActivityForResult(intent, 1001)
        overridePendingTransition(
            R.anim.slide_in_up,
            R.anim.slide_out_up
        )
    }

    /**
     * Make tower markers visible and hide when the towers menu item is clicked again
     * @param item the towers menu item
     */
    private fun showTowerMarkers(item: MenuItem) {
        // The check mark and isMarkerShowing always flip together before the towers are redrawn.
        if (item.isChecked) {
            item.isChecked = false
            isMarkerShowing = false
        } else {
            item.isChecked = true
            isMarkerShowing = true
        }

        plotTowers()
    }

    /**
     * Display a dialog to confirm deletion of deleting (either map or log data)
     * @param dialogType used to define which dialog should be displayed (1 for map data, otherwise log data)
     */
    private fun showDeleteDialog(dialogType: Int) {

        val dialogTitle: String
        val dialogMessage: String

        if (dialogType == 1) {
            dialogTitle = getString(R.string.title_delete_offline)
            dialogMessage = getString(R.string.message_delete_offline)
        } else {
            dialogTitle = getString(R.string.title_delete_log)
            dialogMessage = getString(R.string.message_delete_log)
        }

        AlertDialog.Builder(this)
            .setTitle(dialogTitle)
            .setMessage(dialogMessage)
            .setPositiveButton(R.string.delete_button) { _, _ ->
                if (dialogType == 1) {
                    deleteCachedMaps()
                }
            }
            .setNegativeButton(R.string.cancel_button) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Delete all cached offline maps
     */
    private fun deleteCachedMaps() {

        // Does nothing when tileStore is null.
        tileStore?.let { store ->
            val mainActivity = this // Capture the reference to MainActivity
            store.getAllTileRegions() { result ->
                if (result.isValue) {
                    result.value?.let { allTileRegions ->
                        if (allTileRegions.isNotEmpty()) {
                            allTileRegions.forEach { tileRegion ->
                                mainActivity.tileStore?.removeTileRegion(tileRegion.id)
                            }

                            // Toasts are posted with runOnUiThread because the store callback is
                            // not assumed to run on the UI thread.
                            mainActivity.runOnUiThread {
                                // Use Toast with the Activity context
                                Toast.makeText(
                                    mainActivity,
                                    mainActivity.getString(R.string.offline_deleted_toast),
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        }
                    }
                } else {
                    // A failed result with a null error is ignored silently.
                    result.error?.let { tileRegionError ->
                        Timber.e("Error while retrieving offline tiles: $tileRegionError")

                        // Use Toast with the Activity context to display error message
                        mainActivity.runOnUiThread {
                            Toast.makeText(
                                mainActivity,
                                mainActivity.getString(R.string.offline_delete_error),
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }
                }
            }
        }
    }
    internal var freqsFound = ArrayList<Long>()

    private var logPlotSkipStep = 0

    fun readLogEntries(): ArrayList<LogEntry> {
        val logEntries = arrayListOf<LogEntry>() // Holds all the data points of the CSV file
        // Clears the filter and the frequency list so values from a previously loaded file don't
        // carry over. The filter stays -1 when no line yields a frequency.
        freq_filter =  -1L
        freqsFound.clear()

        try {
            // When logFilePathUri renders as "null", no file is opened and an empty list is
            // returned.
            if (logFilePathUri.toString() == "null") {
                return ArrayList()
            } else {
                val inputStream = contentResolver.openInputStream(logFilePathUri)
                val reader = BufferedReader(InputStreamReader(inputStream))
                val allLines = reader.readLines()

                reader.close()

                val lines = ArrayList<String>()

                // A step of zero or less would break the step loop, so it falls back to 5.
                if (logPlotSkipStep <= 0) {
                    logPlotSkipStep = 5 //Every 5 lines
                }

                for (i in allLines.indices step logPlotSkipStep) {
                    lines.add(allLines[i])
                }

                // Parse errors such as NumberFormatException or a short row stop the remaining
                // lines. Entries added before the failing line are kept, and a toast is shown.
                try {
                    addLogEntries(lines, logEntries)
                } catch (e: Exception) {
                    Toast.makeText(this, getString(R.string.unable_to_read_file_exception), Toast.LENGTH_LONG).show()
                }

                // Defaults the filter to the first frequency seen in file order.
                if(freqsFound.size > 0)
                    freq_filter = freqsFound[0]
            }
        } catch (e: IOException) {
            Timber.e("Error occurred while reading csv file: ${e.message}")
            Toast.makeText(
                this,
                "Error occurred while reading csv file: ${e.message}",
                Toast.LENGTH_LONG
            )
                .show()
        }
        return logEntries
    }

    private fun addLogEntries(lines: ArrayList<String>, logEntries: ArrayList<LogEntry>) {
        for (line in lines) {
            // split never returns an empty list. A blank line gives one empty field, falls into
            // the last branch and throws.
            val entries = line.split(",")

            if (entries.isNotEmpty() ) {
                // Six- and eight-column rows carry no frequency or DOA. They get fixed placeholder
                // values and are never added to freqsFound.
                if (entries.size == 6)
                {
                    logEntries.add(
                        LogEntry(
                            time = entries[0].toLong(),
                            latitude = entries[1].toDouble(),
                            longitude = entries[2].toDouble(),
                            altitude = entries[3].toFloat(),
                            speed = entries[4].toFloat(),
                            heading = entries[5].toFloat(),
                            clutterHeight = 999.0f,
                            elevationAngle = 999.0f,
                            frequency = 100,
                            modType = "NOTSPECIFIED",
                            publicIP = 100,
                            publicPort = "NOTSPECIFIED",
                            deviceID = "NOCALL",
                            doa = floatArrayOf()
                        )
                    )
                }
                else if (entries.size == 8)
                {
                    logEntries.add(
                        LogEntry(
                            time = entries[0].toLong(),
                            latitude = entries[1].toDouble(),
                            longitude = entries[2].toDouble(),
                            altitude = entries[3].toFloat(),
                            speed = entries[4].toFloat(),
                            heading = entries[5].toFloat(),
                            clutterHeight = entries[6].toFloat(),
                            elevationAngle = entries[7].toFloat(),
                            frequency = 100,
                            modType = "NOTSPECIFIED",
                            publicIP = 100,
                            publicPort = "NOTSPECIFIED",
                            deviceID = "NOCALL",
                            doa = floatArrayOf()
                        )
                    )
                }
                else if (entries.size == 373)
                {
                    // Reads doaArraySize + 1 values from column 12 onward. A 373-column row holds
                    // 361 of them, so doaArraySize must not exceed 360.
                    val doaArray = FloatArray(doaArraySize + 1)
                    for (i in 0 until doaArraySize + 1) {
                        doaArray[i] = entries[i + 12].toFloat()
                    }

                    // The frequency is trimmed because the column may carry surrounding spaces;
                    // toLong would reject them.
                    val freq = entries[8].trim().toLong()

                    logEntries.add(
                        LogEntry(
                            time = entries[0].toLong(),
                            latitude = entries[1].toDouble(),
                            longitude = entries[2].toDouble(),
                            altitude = entries[3].toFloat(),
                            speed = entries[4].toFloat(),
                            heading = entries[5].toFloat(),
                            clutterHeight = entries[6].toFloat(),
                            elevationAngle = entries[7].toFloat(),
                            frequency = freq,
                            modType = entries[9],
                            publicIP = entries[10].toInt(),
                            publicPort = entries[11],
                            deviceID = "NOCALL",
                            doa = doaArray
                        )
                    )

                    // Keeps frequencies unique, in first-seen order.
                    if (!freqsFound.contains(freq))
                        freqsFound.add(freq)
                }
                else
                {
                    // Every other column count uses this layout, with the DOA values from column
                    // 17. A row with fewer than doaArraySize + 18 columns throws an index error.
                    val doaArray = FloatArray(doaArraySize + 1)
                    for (i in 0 until doaArraySize + 1) {
                        doaArray[i] = entries[i + 17].toFloat()
                    }

                    // Only column 11 tolerates unparseable text; it becomes 0. Any bad number in
                    // the other columns throws.
                    val eleg = entries[11].toFloatOrNull() ?: 0.0f
                    val freq = entries[4].trim().toLong()

                    logEntries.add(
                        LogEntry(
                            time = entries[0].toLong(),
                            latitude = entries[8].toDouble(),
                            longitude = entries[9].toDouble(),
                            altitude = entries[10].toFloat(),
                            speed = eleg,
                            heading = entries[1].toFloat(),
                            clutterHeight = entries[2].toFloat(),
                            elevationAngle = entries[3].toFloat(),
                            frequency = freq,
                            modType = entries[5],
                            publicIP = entries[6].trim().toInt(),
                            publicPort = entries[12],
                            deviceID = entries[7],
                            doa = doaArray
                        )
                    )
                    if (!freqsFound.contains(freq))
                        freqsFound.add(freq)
                }
            }
        }

    }


}
