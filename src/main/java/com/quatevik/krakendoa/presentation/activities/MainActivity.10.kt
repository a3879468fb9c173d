package com.quatevik.krakendoa.presentation.activities

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.fragments.EmptyFragment
import com.quatevik.krakendoa.presentation.fragments.NavigationFragment
import com.quatevik.krakendoa.presentation.utils.HeatMap
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.viewport.ViewportStatus
import com.mapbox.maps.plugin.viewport.viewport
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class MainActivity : AppCompatActivity(),
    PermissionsListener,
    GoToSettingsDialogFragment.Callback,
    DownloadingDetailsDialogFragment.Callback,
    DownloadingProgressDialogFragment.Callback,
    OnMoveListener {

    companion object

    private var confidenceProgressBar: ProgressBar? = null
    private var confidenceTextDebug: TextView? = null
    private var emptyFragment: EmptyFragment? = null
    private var fabClearAll: FloatingActionButton? = null
    private var fabLoadLog: FloatingActionButton? = null
    private var fabMultiVFO: FloatingActionButton? = null
    private var fabNavigation: FloatingActionButton? = null
    private var fabSaveLog: FloatingActionButton? = null
    var fabUpdate: FloatingActionButton? = null
    private lateinit var fragmentContainer: FrameLayout
    private lateinit var locationComponentPlugin: LocationComponentPlugin
    private lateinit var mapView: MapView
    lateinit var mapboxMap: MapboxMap
    private var speedoText: TextView? = null
    private var tvLogName: TextView? = null
    private var logEntries = ArrayList<LogEntry>()
    private var heatMap = HeatMap()
    private var lastDOATimeStampArray = LongArray(256)
    private var lastDOATimeStampArrayBlock = LongArray(256)
    var freqsFound = ArrayList<Long>()

    /**
     * This is registered as a property initializer because activity result launchers must be
     * registered before the activity is started. The result is ignored.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * This keeps the camera bearing equal to the location indicator's bearing. It is removed in
     * onStop.
     */
    private val onIndicatorBearingChangedListener = OnIndicatorBearingChangedListener { bearing ->
        mapboxMap.setCamera(CameraOptions.Builder().bearing(bearing).build())
    }

    private fun setupUI() {
        // Setup toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        // setSupportActionBar just above makes the action bar non-null. A null title leaves the
        // toolbar without the app name.
        supportActionBar!!.title = null
        // Setup floating action buttons
        setupEdgeToEdgeIfNeeded()
        fabClearAll = findViewById(R.id.fab_clearAll)
        fabClearAll!!.setOnClickListener {
            mapViewModel.setNavigationDestinationPoint(null)
            mapViewModel.estimatedLocation = null
            // This stores a non-null Uri whose text is "null", not a null reference, so code
            // reading logFilePathUri must compare against that value.
            logFilePathUri = Uri.parse("null") // Reset the URI
            
            // Update UI text
            tvLogName?.text = "WARNING: No Log File Set"
            tvLogName?.textSize = 12f
            tvLogName?.setTypeface(null, Typeface.BOLD)
            tvLogName?.setTextColor(Color.RED)
            logFileText = ""
            
            logEntries.clear()
            freqsFound.clear()
            // The DOA timestamp arrays are replaced with fresh 256-entry arrays of zeros rather
            // than cleared in place.
            lastDOATimeStampArray = LongArray(256) { 0L }
            lastDOATimeStampArrayBlock = LongArray(256) { 0L }
            heatMap.resetHeatMap()
            // Redraw the log lines to remove them from the map
            drawLogLines()
        }
        val btnCurrentPos = findViewById<FloatingActionButton>(R.id.reCenter)
        btnCurrentPos.setOnClickListener {
            val areGranted = PermissionsManager.areLocationPermissionsGranted(this)
            if (areGranted) {
                recenterMap()
            } else {
                Toast
                    .makeText(this, getString(R.string.user_location_permission_not_granted), Toast.LENGTH_LONG)
                    .show()
            }
        }
        // Setup Save Log button
        fabSaveLog = findViewById(R.id.fab_saveLog)
        fabSaveLog!!.setOnClickListener {
            var fileName = ""
            // LocalDateTime needs API 26. Older devices use Calendar with the same pattern, so
            // file names have the same 13-character form before ".csv".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val current = LocalDateTime.now()
                val formatter = DateTimeFormatter.ofPattern("yyMMdd-HHmmss")
                fileName = current.format(formatter)

            } else {
                val time = Calendar.getInstance()
                val formatter = SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault())
                fileName = formatter.format(time.time)
            }
            this.createFile(fileName + ".csv")
        }
        // Setup Zoom buttons
        val buttonZoomOut: FloatingActionButton = findViewById(R.id.fab_zoom_out)
        buttonZoomOut.setOnClickListener {
            val viewportStatus = mapView.viewport.status
            val zoomValue = mapboxMap.cameraState.zoom - 1
            // When the viewport is idle, the camera is animated directly over 300 ms to one zoom
            // level less.
            if (viewportStatus == ViewportStatus.Idle) {
                mapboxMap.flyTo(
                    CameraOptions.Builder().zoom(zoomValue).build(),
                    MapAnimationOptions
                        .Builder()
                        .duration(300L)
                        .build(),
                )
            } else {
                mapView.viewport.apply {
                    // While the viewport follows the puck, it drives the camera, so the new zoom
                    // goes into the follow state's options and is applied with an immediate
                    // transition.
                    followPuckViewportState.options.toBuilder().zoom(zoomValue).build().let {
                        followPuckViewportState.options = it
                        transitionTo(
                            followPuckViewportState,
                            mapView.viewport.makeImmediateViewportTransition(),
                        )
                    }
                }

            }
        }

        val buttonZoomIn: FloatingActionButton = findViewById(R.id.fab_zoom_in)
        buttonZoomIn.setOnClickListener {
            val viewportStatus = mapView.viewport.status
            val zoomValue = mapboxMap.cameraState.zoom + 1
            if (viewportStatus == ViewportStatus.Idle) {
                mapboxMap.flyTo(
                    CameraOptions.Builder().zoom(zoomValue).center(mapboxMap.cameraState.center).build(),
                    MapAnimationOptions
                        .Builder()
                        .duration(300L)
                        .build(),
                )
            } else {
                mapView.viewport.apply {
                    followPuckViewportState.options.toBuilder().zoom(zoomValue).build().let {
                        followPuckViewportState.options = it
                        transitionTo(
                            followPuckViewportState,
                            mapView.viewport.makeImmediateViewportTransition(),
                        )
                    }
                }
            }
        }
        fabLoadLog = findViewById(R.id.fab_loadLog)
        fabLoadLog!!.setOnClickListener {
            this.openFile()
        }
        fabMultiVFO = findViewById(R.id.fab_multivfo)
        // Registering the map for a context menu lets the multi-VFO button open it with
        // openContextMenu. This also opens it on a long press of the map.
        registerForContextMenu(mapView)
        fabMultiVFO!!.setOnClickListener {
            openContextMenu(mapView)
        }
        // Update Button
        fabUpdate = findViewById(R.id.fab_update)
        fabUpdate!!.setOnClickListener {
            // This toggles DOA. It throws if doaStarted has no value yet.
            mapViewModel.enableDOA(!mapViewModel.doaStarted.value!!)
        }
        // Navigation Button
        fabNavigation = findViewById(R.id.fab_navigation)
        fabNavigation!!.setOnClickListener {
            val isNavigationOn = mapViewModel.navigationStarted.value!!
            if (isNavigationOn) {
                hideNavigation()
            } else {
                // Navigation starts only when an estimated DOA point exists; otherwise the user
                // sees a toast.
                mapViewModel.estimatedDOALocation.value?.let { point ->
                    mapViewModel.setNavigationDestinationPoint(point)
                    showNavigation(point)
                } ?: run {
                    Toast.makeText(this, getString(R.string.no_navigation_estimated_point), Toast.LENGTH_LONG).show()
                }
            }
        }
        // Setup TextView
        confidenceTextDebug = findViewById(R.id.tvGridSize)

        tvLogName = findViewById(R.id.tvLogName)
        tvLogName?.let { view ->
            val currentText = logFileText
            // An empty log name shows the warning text, and the colour below turns red to match.
            val displayText = currentText.ifEmpty { "WARNING: No Log File Set" }
            view.text = displayText
        }
        tvLogName?.textSize = 12f
        tvLogName?.setTypeface(null, Typeface.BOLD)
        tvLogName?.setTextColor(if (logFileText.isEmpty()) Color.RED else Color.BLACK)

        speedoText = findViewById(R.id.speedoView)
        confidenceTextDebug!!.visibility = View.INVISIBLE
        speedoText!!.visibility = View.VISIBLE

        // The placeholder reading "00.0" is followed by the unit name. It throws if
        // measurementUnit has no value.
        val speedoUnitsText = "00.0 ${mapViewModel.measurementUnit.value!!.measureName}"
        val spanTextSize = speedoUnitsText
        val text = SpannableString(speedoUnitsText)
        // Index 5 is just past the "00.0 " prefix, so only the unit name is drawn at half size;
        // for "00.0 km/h" the span covers indices 5 to 9.
        text.setSpan(RelativeSizeSpan(0.5f), 5, spanTextSize.length, 0)
        speedoText!!.text = text
        confidenceProgressBar = findViewById(R.id.confidenceProgress)
        confidenceProgressBar!!.progress = 0

    }

    /**
     * Apply status bar insets padding only for Android 15+ (API 35+).
     */
    private fun setupEdgeToEdgeIfNeeded() {
        // On API 35+, the app bar gets top padding equal to the status bar height. The insets are
        // returned unconsumed so other views still receive them.
        if (Build.VERSION.SDK_INT >= 35) {
            val appBarLayout = findViewById<AppBarLayout>(R.id.appBarLayout)
            appBarLayout.setOnApplyWindowInsetsListener { v, insets ->
                val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                v.setPadding(0, statusInsets.top, 0, 0)
                insets
            }
        }
    }

    private fun requestNotificationsPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The request is made only
        // while notifications are disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val ok = NotificationManagerCompat.from(this).areNotificationsEnabled()
            if (!ok) notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun showNavigation(desPos: Point) {
        mapViewModel.navigationStarted()
        this@MainActivity.fragmentContainer.visibility = View.VISIBLE
        fabNavigation?.let {
            // Both states use the same icon, and only the tint marks that navigation is on.
            it.setImageDrawable(resources.getDrawable(R.drawable.ic_navigation_white_24dp))
            it.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#77E03A"))
        }
        // Log and clear buttons are hidden during navigation and shown again by hideNavigation.
        fabLoadLog?.hide()
        fabSaveLog?.hide()
        fabClearAll?.hide()
        supportFragmentManager.beginTransaction().apply {
            // Each start puts a new NavigationFragment built for the chosen destination in place
            // of whatever was shown.
            replace(R.id.navigation_fragment, NavigationFragment.newInstance(desPos))
            commit()
        }
    }

    private fun hideNavigation() {
        mapViewModel.setNavigationFinished()
        this@MainActivity.fragmentContainer.visibility = View.GONE
        fabNavigation!!.setImageDrawable(resources.getDrawable(R.drawable.ic_navigation_white_24dp))
        fabNavigation!!.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#000000"))
        fabLoadLog?.let {
            it.show()
            it.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#000000"))
        }
        fabSaveLog?.let {
            it.show()
            it.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#000000"))
        }
        fabClearAll?.let {
            it.show()
            it.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#000000"))
        }
        supportFragmentManager.beginTransaction().apply {
            // Requires emptyFragment to be assigned before navigation is hidden. Swapping it in
            // removes the navigation fragment.
            replace(R.id.navigation_fragment, emptyFragment!!)
            commit()
        }
    }

    private fun openFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        // Request code 2 marks an opened log file; onActivityResult tells it apart from code 1.
        startActivityForResult(intent, 2)// Done in onActivityResult
    }

    private fun createFile(fileName: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "text/csv"
        intent.putExtra(Intent.EXTRA_TITLE, fileName)
        // Request code 1 marks a newly created CSV file to save the log into.
        startActivityForResult(intent, 1)// Done in onActivityResult
    }

    override fun onStop() {
        // onStop can run before the plugin is assigned, and reading an unassigned lateinit
        // property throws.
        if (::locationComponentPlugin.isInitialized) {
            locationComponentPlugin.removeOnIndicatorBearingChangedListener(onIndicatorBearingChangedListener)
        }
        super.onStop()
    }
}
