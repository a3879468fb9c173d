package com.quatevik.krakendoa.presentation.activities

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.fragments.EmptyFragment
import com.quatevik.krakendoa.presentation.utils.HeatMap
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.extension.style.expressions.dsl.generated.interpolate
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.viewport.state.FollowPuckViewportState
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), PermissionsListener,
    GoToSettingsDialogFragment.Callback,
    DownloadingDetailsDialogFragment.Callback,
    DownloadingProgressDialogFragment.Callback, OnMoveListener {

    var tvLogName: TextView? = null
    var gridSize = 0
    var confidenceTextDebug: TextView? = null
    var confidenceProgressBar: ProgressBar? = null
    /**
     * Starts as an empty list, so reads before any load see no entries rather than null.
     */
    var logEntriesAtomicReference: AtomicReference<List<LogEntry>> = AtomicReference(emptyList())
    var logEntries: ArrayList<LogEntry> = ArrayList()
    val geojsonSourceLayerId: String = ""
    var manualBearing: Float = 0F
    var manualLat: Float = 0F
    var manualLng: Float = 0F
    var krakenLat: Double? = null
    var krakenLng: Double? = null
    var heatMapOpacity = 0
    var estimatedPoint: Point? = null
    var myLength: Float = 0f
    var detectLength: Float = 0f
    var num_activations_required: Int = 0
    var estimateModeState: String = ""

    var drvDistantPoint: Point? = null
    var emptyFragment: EmptyFragment? = null

    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }
    /**
     * Lazy so the viewport plugin is only used at first access, not during construction.
     */
    private val followPuckViewportState: FollowPuckViewportState by lazy { viewportPlugin.makeFollowPuckViewportState() }
    private val compassUserLocationButton: LocationPuck2D by lazy {
        // Create custom user puck
        LocationPuck2D(
            bearingImage = ImageHolder.from(R.drawable.ic_compass_puck_icon),
            shadowImage = ImageHolder.from(R.drawable.user_puck_icon_shadow),
            scaleExpression = interpolate {
                // Puck scale grows linearly with zoom, from 3.4 at zoom 0 to 7.0 at zoom 20, e.g.
                // 5.2 at zoom 10.
                linear()
                zoom()
                stop { literal(0.0); literal(3.4) }
                stop { literal(20.0); literal(7.0) }
            }.toJson()
        )
    }

    private val gpsUserLocationButton: LocationPuck2D by lazy {
        // Create custom user puck
        val gpsLocationPuck = BitmapFactory.decodeResource(resources, R.drawable.ic_gps_puck_with_bearing)

        LocationPuck2D(
            bearingImage = ImageHolder.from(gpsLocationPuck),
            shadowImage = ImageHolder.from(R.drawable.user_puck_icon_shadow),
            scaleExpression = interpolate {
                linear()
                zoom()
                // This bitmap puck scales much smaller, from 0.1 at zoom 0 to 1.3 at zoom 20, e.g.
                // 0.7 at zoom 10.
                stop { literal(0.0); literal(0.1) }
                stop { literal(20.0); literal(1.3) }
            }.toJson()
        )
    }

    private val krakenUserLocationButton: LocationPuck2D by lazy {
        // Create custom user puck
        val satellitePuck = BitmapFactory.decodeResource(resources, R.drawable.ic_satellite_puck)

        LocationPuck2D(
            bearingImage = ImageHolder.from(satellitePuck),
            shadowImage = ImageHolder.from(R.drawable.user_puck_icon_shadow),
            scaleExpression = interpolate {
                linear()
                zoom()
                // Same scale curve as the compass puck.
                stop { literal(0.0); literal(3.4) }
                stop { literal(20.0); literal(7.0) }
            }.toJson()
        )
    }

    /**
     * Event handlers for the items of the map long-click menu
     */
    companion object {
        private fun onCopyCoordinatesClick(
            alertDialog: AlertDialog,
            mainActivity: MainActivity,
            longClickedPoint: Point,
            view: View
        ) {
            // Each handler closes the long-click menu before acting.
            alertDialog.dismiss()
            // Copy Lat,Lon to clipboard and inform the user
            val clipboardManager = mainActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText(
                "Coordinates",
                longClickedPoint.latitude().toString() + ", " + longClickedPoint.longitude().toString()
            )
            clipboardManager.setPrimaryClip(clipData)
            Toast.makeText(mainActivity, "Copied Lat, Lon to Clipboard", Toast.LENGTH_LONG).show()
        }

        private fun onNavigateClick(
            alertDialog: AlertDialog,
            mainActivity: MainActivity,
            longClickedPoint: Point,
            view: View
        ) {
            alertDialog.dismiss()
            mainActivity.apply {
                mapViewModel.setNavigationDestinationPoint(longClickedPoint)
                // navigationStarted must already hold a value; the !! throws otherwise. When
                // navigation is already running, only the destination set above changes.
                if (!mapViewModel.navigationStarted.value!!) {
                    // start navigation
                    hideNavigation()
                    showNavigation(longClickedPoint)
                }
            }
        }

        private fun onAddMarkerClick(
            alertDialog: AlertDialog,
            mainActivity: MainActivity,
            longClickedPoint: Point,
            view: View
        ) {
            alertDialog.dismiss()
            mainActivity.showAddMarkerDialog(longClickedPoint)
        }

        private fun onShowLogsReloadClick(
            alertDialog: AlertDialog,
            mainActivity: MainActivity,
            longClickedPoint: Point,
            view: View
        ) {
            alertDialog.dismiss()
            mainActivity.showLogsReload(longClickedPoint)
        }


        private fun onOpenMapClick(
            alertDialog: AlertDialog,
            longClickedPoint: Point,
            mainActivity: MainActivity,
            view: View
        ) {
            alertDialog.dismiss()
            val longitude = longClickedPoint.longitude().toString()
            val latitude = longClickedPoint.latitude().toString()
            // Latitude comes first in a geo URI, e.g. "geo:48.1,11.5?q=48.1,11.5"; the q part is
            // the same pair again.
            val latLongString = "$latitude,$longitude"
            val uri = "geo:$latLongString?q=$latLongString"
            // Throws ActivityNotFoundException if no installed app handles geo URIs.
            mainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }

    enum class GridEstimationMethod {
        RAYTRACE,
        INTERSECTION,
        FULL360
    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var gridEstimationMode: GridEstimationMethod

    override fun onResume() {
        super.onResume()
        setupPref()
        // Location is only enabled when permission has already been granted.
        if (PermissionsManager.areLocationPermissionsGranted(this)) {
            enableLocation()
        }
        // Runs on Dispatchers.Default, so the recentring and drawing run off the main thread.
        lifecycleScope.launch(Dispatchers.Default) {
            // Recenters the grid on the middle log entry, e.g. 5 entries use index 2, and is
            // skipped when there are none so nothing is indexed in an empty list.
            if (logEntries.size > 0) {
                heatMap.checkAndUpdateGridCenter(
                    Point.fromLngLat(
                        logEntries[logEntries.size / 2].longitude,
                        logEntries[logEntries.size / 2].latitude
                    ),
                    true
                )
            }
            // Drawing follows the recentring so the heat map uses the updated grid centre.
            drawHeatMap()
            drawLogLines()
        }
    }

    /**
     * Must be assigned before onResume, whose coroutine calls it when log entries exist.
     */
    lateinit var heatMap: HeatMap
    val GEOJSON_SOURCE_ID = "geojsonSourceId"
    val MARKER_IMAGE_ID = "markerImageId"
    val MARKER_LAYER_ID = "markerLayerId"
    val CALLOUT_LAYER_ID = "calloutLayerId"
    val LINE_LAYER_ID = "geojsonLineLayerId"
    val PROPERTY_SELECTED = "selected"
    val LOGCOUNT = "logcount"
    val BUBBLE_GPS = "gps"
    val BUBBLE_RDF = "rdf"
    val BUBBLE_POWER = "power"
    val BUBBLE_CONF = "conf"
    val BUBBLE_FREQ = "freq"
    val FULL360_LAYER_ID = "full360LayerId"
    val FULL360_SOURCE_ID = "full360SourceId"
    val LIVE_LINE_LAYER = "live-line-layer"
    var dataPointsFeatureCollection: FeatureCollection? = null

    var full360FeatureCollection: FeatureCollection? = null
    var towerFeatureCollection: FeatureCollection? = null
    var dataPointsSource: GeoJsonSource? = null
    var full360Source: GeoJsonSource? = null
    var towerSource: GeoJsonSource? = null
    /**
     * Both timestamp arrays start empty, with length 0.
     */
    var lastDOATimeStampArray: LongArray = LongArray(0)
    var lastDOATimeStampArrayBlock = LongArray(0)
    var doaArraySize = 0
    val precomputedColorStrings: ArrayList<String> = arrayListOf()
}
