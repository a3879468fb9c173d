package com.quatevik.krakendoa.presentation.activities

import android.app.AlertDialog
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.LocationServices
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.db.MyDBHandler
import com.quatevik.krakendoa.data.models.HeadingSensor
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.databinding.CustomDialogBinding
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.utils.GenerateTone
import com.quatevik.krakendoa.presentation.utils.HeatMap
import com.quatevik.krakendoa.presentation.utils.lazyViewModel
import com.quatevik.krakendoa.presentation.viewmodels.MapOfflineViewModel
import com.quatevik.krakendoa.presentation.viewmodels.MapViewModel
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenBox
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateBearing
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions
import com.mapbox.maps.plugin.viewport.state.FollowPuckViewportState
import com.mapbox.maps.plugin.viewport.viewport
import java.util.concurrent.atomic.AtomicReference

/**
 * The activity is its own listener for permission results, the settings and download dialogs, and
 * map moves, so those callbacks land here.
 */
class MainActivity : AppCompatActivity(),
    PermissionsListener,
    GoToSettingsDialogFragment.Callback,
    DownloadingDetailsDialogFragment.Callback, DownloadingProgressDialogFragment.Callback,
    OnMoveListener {

    /**
     * camera modes
     */
    enum class CameraMode {
        ALWAYS_NORTH,
        TRAVEL_DIRECTION,
        FREE
    }

    /**
     * camera zoom
     */
    enum class CameraZoomSetting {
        AUTO_ZOOM,
        FREE
    }

    private lateinit var mapView: MapView
    lateinit var mapboxMap: MapboxMap

    /**
     * cameraMode
     */
    lateinit var cameraMode: CameraMode

    /**
     * cameraZoomSetting
     */
    lateinit var cameraZoomSetting: CameraZoomSetting

    /**
     * DB handler
     */
    private var dbHandler: MyDBHandler = MyDBHandler(this, null, null, 1)

    private val geojsonSourceLayerId = "bearing-line-source"

    /**
     * Stays null until the first indicator bearing callback arrives.
     */
    var currentPuckBearing: Float? = null

    /**
     * sensor for all types of headings
     */
    lateinit var headingSensor: HeadingSensor

    /**
     * map ViewModel, created lazily with a SavedStateHandle-aware factory.
     */
    val mapViewModel: MapViewModel by lazyViewModel { MapViewModel(it) }

    /**
     * offline map ViewModel, created lazily with a SavedStateHandle-aware factory.
     */
    private val mapOfflineViewModel: MapOfflineViewModel by lazyViewModel { MapOfflineViewModel(it) }

    private val permissionManager by lazy {
        PermissionsManager(
            this

        )
    }

    /**
     * Shared preferences
     */
    lateinit var sharedPref: SharedPreferences
    private var loggingStationaryThreshold: Int = 2
    private var useAveraging: Boolean = true
    private var logPlotSkipStep: Int = 5
    var logPeriod: Int = 5000
    private var gridSize: Int = 20 // default grid size

    private var logEntriesAtomicReference: AtomicReference<List<LogEntry>> = AtomicReference()
    private var logEntries: ArrayList<LogEntry> = arrayListOf()

    private var heatMapOpacity = 100

    private var estimatedBearing = -999.0

    /**
     * This is the text "null", not a Kotlin null, so null checks do not catch the unset state.
     */
    private var logFilePathUriString = "null"

    private var myLength: Float = 10.0F
    var freq_filter: Long = -1

    private var detectLength: Float = 10.0F
    private var num_activations_required: Int = R.string.default_num_activations
    private var estimateModeState: String = "Auto"

    private var drvDistantPoint: Point = Point.fromLngLat(0.0, 0.0)

    private val GEOJSON_SOURCE_ID = "DATAPOINTS_SOURCE_ID"
    private val MARKER_IMAGE_ID = "MARKER_IMAGE_ID"
    private val MARKER_LAYER_ID = "MARKER_LAYER_ID"
    private val CALLOUT_LAYER_ID = "CALLOUT_LAYER_ID"
    private val LINE_LAYER_ID = "lineLayer"
    private val PROPERTY_SELECTED = "selected"
    private val LOGCOUNT = "name"
    private val BUBBLE_GPS = "bubble_gps"
    private val BUBBLE_RDF = "bubble_rdf"
    private val BUBBLE_POWER = "bubble_power"
    private val BUBBLE_CONF = "bubble_conf"
    private val BUBBLE_FREQ = "bubble_freq"

    private val FULL360_LAYER_ID = "full-360-layer"
    private val FULL360_SOURCE_ID = "full-360-source"
    private val LIVE_LINE_LAYER = "live-line-layer"

    // heat map stuff
    private var heatMap: HeatMap = HeatMap(this)

    /**
     * One zeroed timestamp slot per index, 128 in all.
     */
    private var lastDOATimeStampArray = LongArray(128) { 0 }
    private var lastDOATimeStampArrayBlock = LongArray(128) { 0 }

    private var doaArraySize: Int = 359

    var freqsFound = arrayListOf<Long>()


    // GenerateTone class
    val toneGenerator = GenerateTone(100)



    // some precompute

    private val precomputedColorStrings: ArrayList<String> = precomputeMyColorString()

    /**
     * %02x gives two lowercase hex digits per channel, e.g. 255, 0, 0 becomes "#ff0000".
     */
    val redColorString = String.format("#%02x%02x%02x", 255, 0, 0)
    val magentaColorString = String.format("#%02x%02x%02x", 255, 0, 255)
    val blackColorString = String.format("#%02x%02x%02x", 0, 0, 0)
    private val tealColorString = String.format("#%02x%02x%02x", 0, 255, 255)
    private val blueColorString = String.format("#%02x%02x%02x", 0, 0, 255)

    /**
     * Notification Permission
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            Toast.makeText(
                this, getString(R.string.notifications_permission_granted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Lazy because mapView is lateinit. Touching this before mapView is set throws. Pitch 0 keeps
     * the camera straight down while its bearing follows the puck.
     */
    private val followPuckViewportState: FollowPuckViewportState by lazy {
        mapView.viewport.makeFollowPuckViewportState(
            FollowPuckViewportStateOptions.Builder()
                .bearing(FollowPuckViewportStateBearing.SyncWithLocationPuck)
                .pitch(0.0)
                .build()
        )
    }

    /**
     *  GPS Location
     */
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Activity result launchers must be registered before the activity starts. A property
     * initializer meets that rule.
     */
    private val requestLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // The notification request is made only after location is granted, so the two prompts
            // never show at once.
            enableLocation()
            // Once we get location permissions, ask for notification permission
            requestNotificationsPermission()
        } else {
            // Permission denied. Prompt user to go to settings
            val newFragment = GoToSettingsDialogFragment(this)
            // The tag lets the fragment manager find this dialog again.
            newFragment.show(supportFragmentManager, "GoToSettingsDialogFragment")
        }
    }


    /**
     * Built on first use, after the views they need exist.
     */
    private val compassUserLocationButton by lazy { compassUserLocationButtonInitializer() }
    private val gpsUserLocationButton by lazy { gpsUserLocationButtonInitializer() }

    private val krakenUserLocationButton by lazy { krakenUserLocationButtonInitializer() }

    private val mapClickListener = OnMapClickListener { point ->
        handleClickIconTower(point)
        handleClickIcon(point)
        // Returning true consumes the click, so it is not passed on to other click listeners.
        true
    }

    private val mapLongClickListener = OnMapLongClickListener { longClickedPoint ->
        val coordinate = mapboxMap.pixelForCoordinate(longClickedPoint)

        // Only the tower callout layer is queried, so features on other layers never cause a
        // delete.
        val clickableTowersLayer=listOf<String>("tower-callout-layer")
        // The query box reaches 5 px on each side of the touch, giving a 10 by 10 px square, so a
        // near miss still selects the tower.
        val pixelDelta=5.0
        // a long click near a tower deletes it, otherwise the marker dialog opens
        mapboxMap.queryRenderedFeatures(
            RenderedQueryGeometry.valueOf(
                ScreenBox(
                    ScreenCoordinate(
                        coordinate.x-pixelDelta,
                        coordinate.y-pixelDelta),
                    ScreenCoordinate(
                        coordinate.x+pixelDelta,
                        coordinate.y+pixelDelta))),
            RenderedQueryOptions(clickableTowersLayer, null)
        ){ features ->
            val featureList = features.value?.map { it.queriedFeature.feature }
                ?: emptyList()
            // Only the first hit is used. If several towers fall inside the box, just one is
            // deleted per long click.
            if(featureList.isNotEmpty()){
                val towerLat = featureList[0].getStringProperty("latitude")
                val towerLng = featureList[0].getStringProperty("longitude")
                // Towers are keyed by their string latitude and longitude. A hit that lacks either
                // property throws here.
                dbHandler.deleteTower(towerLat!!, towerLng!!)
                Toast.makeText(
                    this@MainActivity,
                    R.string.marker_delete_successful,
                    Toast.LENGTH_LONG
                ).show()
                // Redraws the towers so the deleted one leaves the map.
                plotTowers()
            }
            else{
                val binding = CustomDialogBinding.inflate(LayoutInflater.from(this))

                val customDialog = AlertDialog.Builder(this).setView(binding.root).setTitle("").show()

                binding.tvAddMarker.setOnClickListener {
                    // Each option gets the dialog so it can close it after acting on the
                    // long-clicked point.
                    onAddMarkerClick(customDialog, this, longClickedPoint, it)
                }

                binding.tvMoveGrid.setOnClickListener{
                    onMoveGridClick(customDialog, this, longClickedPoint, it)
                }

                binding.tvNavigate.setOnClickListener {
                    onNavigateClick(customDialog, this, longClickedPoint, it)
                }
                binding.tvCopyCoordinates.setOnClickListener {
                    onCopyCoordinatesClick(customDialog, this, longClickedPoint, it)
                }
                binding.tvOpenGoogleMaps.setOnClickListener {
                    onOpenGoogleMapsClick(customDialog, longClickedPoint, this, it)
                }
            }
        }

        // Returns before the query callback runs. The click is consumed whatever the query finds.
        true
    }

    private val onIndicatorBearingChangedListener = OnIndicatorBearingChangedListener {
        // The bearing arrives as a Double and is narrowed to Float.
        currentPuckBearing = it.toFloat()
    }

}
