package com.quatevik.krakendoa.presentation.activities

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.models.DoaButtonColorState
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.utils.HeatMap
import com.quatevik.krakendoa.presentation.utils.PolyLineTask
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.RasterLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.plugin.gestures.OnMoveListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.pow

class MainActivity :
    AppCompatActivity(),
    PermissionsListener,
    GoToSettingsDialogFragment.Callback,
    DownloadingDetailsDialogFragment.Callback,
    DownloadingProgressDialogFragment.Callback,
    OnMoveListener {
    var fabUpdate: FloatingActionButton? = null
    lateinit var loggingMode: String
    lateinit var loggingModes: Array<String>
    private var myconf: Float = 0.0f
    private var mypwr: Float = 0.0f
    var polyLineTask: PolyLineTask? = null
    var showEstimateItem: MenuItem? = null
    private var showLogMenuItem: MenuItem? = null
    var freq_filter: Long = 0
    private val MARKER_LAYER_ID: String
    private val LINE_LAYER_ID: String
    private var heatMap: HeatMap
    var freqsFound: ArrayList<Long> = ArrayList()

    // Updates the DOA button colour and tells whether DOA data should be handled
    fun shouldHandleDoa(vehicleSpeed: Float): Boolean {
        // A null doaStarted counts as started; only an explicit false stops DOA handling.
        return if (mapViewModel.doaStarted.value != false) {
            if (isVehicleMoving(vehicleSpeed)) {
                // The tint is only rewritten when the stored colour state changes.
                if (mapViewModel.doaButtonColorState.value != DoaButtonColorState.GREEN) {
                    mapViewModel.setDoaButtonColorState(DoaButtonColorState.GREEN)
                    fabUpdate!!.backgroundTintList =
                        ColorStateList.valueOf(Color.parseColor("#77E03A"))
                }
                true
            } else {
                // When the vehicle is not moving, DOA is still handled, with a green button, in
                // the third logging mode. Any other mode turns the button orange and skips the
                // data.
                if (loggingMode != loggingModes[2]) {
                    if (mapViewModel.doaButtonColorState.value != DoaButtonColorState.ORANGE) {
                        mapViewModel.setDoaButtonColorState(DoaButtonColorState.ORANGE)
                        fabUpdate!!.backgroundTintList =
                            ColorStateList.valueOf(Color.parseColor("#f88f55"))
                    }
                    return false
                } else {
                    if (mapViewModel.doaButtonColorState.value != DoaButtonColorState.GREEN) {
                        mapViewModel.setDoaButtonColorState(DoaButtonColorState.GREEN)
                        fabUpdate!!.backgroundTintList =
                            ColorStateList.valueOf(Color.parseColor("#77E03A"))
                    }
                }
                true
            }
        } else false
    }

    private fun shouldLogWithoutHeadingUpdate(): Boolean {
        return if (mapViewModel.doaStarted.value != false) {
            loggingMode == loggingModes[2]
        } else false
    }

    private fun showDownloadingDetailsDialog() {
        val fragment = DownloadingDetailsDialogFragment(this)
        val bundle = Bundle()
        // The zoom is truncated to a whole level for the dialog.
        bundle.putInt("curr_zoom", mapboxMap.cameraState.zoom.toInt())
        fragment.arguments = bundle
        fragment.show(supportFragmentManager, "DownloadDetailsDialog")
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    fun filterLogs(resLogEntry: ArrayList<LogEntry>): List<LogEntry> {
        // Keeps entries with exactly the filter frequency whose confidence and power are at or
        // above the set thresholds.
        return resLogEntry.filter { it.freq == freq_filter && it.conf >= myconf && it.pwr >= mypwr }
    }

    @Synchronized
    fun drawLogLines() {
        // Before the menu exists, the saved log state decides, defaulting to hidden.
        if (showLogMenuItem != null) {
            checkLogLines(showLogMenuItem!!.isChecked)
        } else {
            checkLogLines(sharedPref.getBoolean("savedLogState", false))
        }
    }

    @Synchronized
    private fun checkLogLines(check: Boolean) {
        if (check) {
            // A fresh task is built and reset for every redraw.
            polyLineTask = null
            polyLineTask = PolyLineTask(this)
            polyLineTask?.resetPolyLineTask()
            polyLineTask?.run()

            // Layer visibility is changed on the UI thread because this method may run on another
            // thread.
            runOnUiThread {
                mapboxMap.getStyle {
                    it.getLayerAs<CircleLayer>(MARKER_LAYER_ID)?.visibility(Visibility.VISIBLE)
                    it.getLayerAs<LineLayer>(LINE_LAYER_ID)?.visibility(Visibility.VISIBLE)
                }
            }
        } else {
            runOnUiThread {
                mapboxMap.getStyle {
                    it.getLayerAs<CircleLayer>(MARKER_LAYER_ID)?.visibility(Visibility.NONE)
                    it.getLayerAs<LineLayer>(LINE_LAYER_ID)?.visibility(Visibility.NONE)
                }
            }
        }
    }

    suspend fun drawHeatMap() {
        // Before the menu exists, the estimate layers are shown by default.
        if (showEstimateItem == null) {
            checkCircleLocationLayer(true)
        } else {
            checkCircleLocationLayer(showEstimateItem!!.isChecked)
        }
    }

    private suspend fun checkCircleLocationLayer(check: Boolean) {
        if (check) {
            // The heat map is computed before the layers are made visible on the main thread.
            heatMap.run()
            withContext(Dispatchers.Main) {
                mapboxMap.getStyle {
                    it.getLayerAs<RasterLayer>("raster-layer-id")?.visibility(Visibility.VISIBLE)
                    it.getLayerAs<LineLayer>("circle-loc-layer")?.visibility(Visibility.VISIBLE)
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                mapboxMap.getStyle {
                    it.getLayerAs<RasterLayer>("raster-layer-id")?.visibility(Visibility.NONE)
                    it.getLayerAs<LineLayer>("circle-loc-layer")?.visibility(Visibility.NONE)
                }
            }
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu?.setHeaderTitle("Select Frequency")

        var freq: String

        // The -1 entry is added to the list only once and stays in it, so a "Single VFO" choice is
        // always offered.
        if (!freqsFound.contains(-1.toLong())) {
            freqsFound.add(-1L)
        }

        for (i in freqsFound.indices) {
            // Frequencies are in Hz. For example, 433920000 / 10^6 shows as "433.92 MHz".
            freq = "${freqsFound[i] / 10.0.pow(6.0)} MHz"
            if (freqsFound[i] == -1.toLong()) {
                freq = "Single VFO"
            }
            // The item id is the frequency cut to Int. Its order is the list index, so getItem(i)
            // below returns this item.
            menu?.add(0, freqsFound[i].toInt(), i, freq)

            // Marks the current filter frequency in red so the active choice is visible.
            if (freqsFound[i] == freq_filter) {
                val item = menu?.getItem(i)
                val s = SpannableString(freq)
                s.setSpan(ForegroundColorSpan(Color.RED), 0, s.length, 0)
                if (item != null) {
                    item.title = s
                }
            }
        }
    }
}
