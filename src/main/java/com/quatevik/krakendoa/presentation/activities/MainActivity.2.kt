package com.quatevik.krakendoa.presentation.activities

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quatevik.krakendoa.data.db.MyDBHandler
import com.quatevik.krakendoa.data.models.HeadingSensor
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.fragments.EmptyFragment
import com.quatevik.krakendoa.presentation.utils.GenerateTone
import com.quatevik.krakendoa.presentation.utils.HeatMap
import com.quatevik.krakendoa.presentation.utils.PolyLineTask
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.common.Cancelable
import com.mapbox.common.TileStore
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.OfflineManager
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import java.util.concurrent.atomic.AtomicReference

@SuppressLint("UseSwitchCompatOrMaterialCode", "ClickableViewAccessibility")
class MainActivity : AppCompatActivity(),
    PermissionsListener,
    GoToSettingsDialogFragment.Callback,
    DownloadingDetailsDialogFragment.Callback,
    DownloadingProgressDialogFragment.Callback,
    OnMoveListener {


    // Camera to track puck overlay and orientation when app starts
    // How Camera behaves
    enum class CameraMode { ALWAYS_NORTH, TRAVEL_DIRECTION, FREE }
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cameraMode: CameraMode

    enum class CameraZoomSetting { AUTO_ZOOM, FREE }
    lateinit var cameraZoomSetting: CameraZoomSetting

    private lateinit var mapView: MapView
    private lateinit var locationComponentPlugin: LocationComponentPlugin

    private lateinit var towerFeatureCollection: FeatureCollection
    private lateinit var dataPointsFeatureCollection: FeatureCollection
    private lateinit var full360FeatureCollection: FeatureCollection


    // Shared preferences for local storage
    lateinit var sharedPref: SharedPreferences

    //Compute GRID
    enum class GridEstimationMethod {
        RAYTRACE, // This is the raytrace algorithm
        INTERSECTION, // This is the intersection algorithm
        FULL360 // This is a full 360 deg compass plot around the station
    }

    private lateinit var estimatedPoint: Point

    /**
     * Null until a bearing is stored; readers must handle null.
     */
    var currentPuckBearing: Float? = null

    companion object {
        /**
         * -999.0 lies outside every valid latitude (-90..90) and longitude (-180..180), so it
         * cannot equal a real coordinate.
         */
        const val defaultNavigation = -999.0
        const val TAG = "MainActivity"
        const val MAP_ANIMATION_DURATION = 1000L

        /**
         * Upper latitude bound in degrees; the lower is -90.
         */
        const val LATITUDEMAX = 90.0
        /**
         * Lower longitude bound in degrees; the upper is 180.
         */
        const val LONGITUDEMIN = -180.0

        /**
         * Request codes 1, 2, 101, 1001 and 10001 are all distinct so each result can be matched
         * to its request; keep any new code distinct too.
         */
        const val CREATE_FILE = 1
        const val PICK_CSV_FILE = 2
        /**
         * Charset name used when converting JSON to and from bytes; both directions must use the
         * same one.
         */
        const val JSON_CHARSET = "UTF-8"
        const val JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME"

        const val REQUEST_CODE_AUTOCOMPLETE: Int = 1001

        const val REQUEST_CODE_FOR_LOGGING: Int = 10001

        // Loading Log menu
        const val REQUEST_CODE_OPEN_LOG: Int = 101
    }

    private lateinit var showTowersItem: MenuItem
    lateinit var showEstimateItem: MenuItem
    private lateinit var showEstimateModeMenuItem: MenuItem

    // Settings menu
    private lateinit var menu: Menu

    lateinit var mapboxMap: MapboxMap

    private lateinit var confidenceProgressBar: ProgressBar

    private lateinit var speedoText: TextView
    private lateinit var confidenceTextDebug: TextView

    private lateinit var fabNavigation: FloatingActionButton
    private lateinit var fabClearAll: FloatingActionButton
    lateinit var fabUpdate: FloatingActionButton
    private lateinit var towerSource: GeoJsonSource
    private lateinit var dataPointsSource: GeoJsonSource
    private lateinit var full360Source: GeoJsonSource

    private lateinit var tileStore: TileStore
    private lateinit var offlineManager: OfflineManager
    /**
     * Calling cancel before a download has assigned this throws, so check isInitialized first.
     */
    private lateinit var tileDownloadingCancelable: Cancelable

    private lateinit var fragmentContainer: FrameLayout
    private lateinit var emptyFragment: EmptyFragment
    /**
     * Lazy, so the ViewModel is fetched and its listeners are set on first use. ViewModelProvider
     * returns the same instance after a configuration change, so each new activity points the
     * listeners back at itself. The navigation listener writes to the lateinit menu item, so it
     * throws if it fires before the options menu is built.
     */
    private val mapViewModel: MapViewModel by lazy {
        ViewModelProvider(this)[MapViewModel::class.java]
            .apply {
                showNavigationListener = { showNavigation ->
                    // Show/hide navigation modes menu item.
                    showEstimateModeMenuItem.isVisible = showNavigation
                }
            }
    }
    /**
     * Same lazy pattern as mapViewModel. The dismiss listener does nothing when no dialog holds
     * the tag, and the cast throws if a fragment of another type holds it.
     */
    private val mapOfflineViewModel: OfflineMapDialogViewModel by lazy {
        ViewModelProvider(this)[OfflineMapDialogViewModel::class.java]
            .apply {
                // Open Downloading Progress Dialog Fragment.
                downloadingProgressDialogListener = { openDownloadingProgressDialogFragment() }
                // Close Downloading Progress Dialog Fragment.
                dismissDownloadingProgressDialogListener = {
                    supportFragmentManager
                        .findFragmentByTag(DownloadingProgressDialogFragment.DOWNLOADING_PROGRESS_DIALOG_TAG)
                        ?.let { fragment ->
                            (fragment as DialogFragment).dismiss()
                        }
                    // Remove observers.
                    selectedOfflineMapRegionData.removeObservers(this@MainActivity)
                }
                // Clear cache used data.
                clearMiniPanelListener = {
                    tvSelectedRegion.text = null
                    tvTilesetId.text = null
                    tvTilesetDescriptorInfo.text = null
                }
            }
    }

    /**
     * Built on first access, not at construction.
     */
    private val permissionManager: PermissionManager by lazy {
        PermissionManager(this)
    }


    // In mainActivity controls passed from layout (activity_main. XML)
    private lateinit var fabMultiVFO: FloatingActionButton
    private lateinit var fabSaveLog: FloatingActionButton
    private lateinit var fabLoadLog: FloatingActionButton
    private lateinit var tvLogName: TextView

    private var loggingStationaryThreshold: Int = 0

    // For RDF mapper server
    private lateinit var RDF_Mapper_serverEndpoint: String
    private lateinit var RDF_Mapper_serverName: String
    private var isRDFMapperUploadEnabled: Boolean = false


    // For ADER-Web-App server
    private lateinit var serverEndpoint: String
    private var isIgnoreGPS = false

    private var myconf = 0f
    private var mypwr = 0f

    /**
     * Null until a position is known; krakenLat and krakenLng are set together.
     */
    private var krakenLat: Double? = null
    private var krakenLng: Double? = null

    private var useAveraging = false

    lateinit var loggingMode: String
    lateinit var enableTone: String

    private var logPlotSkipStep = 0
    var logPeriod = 0
    private var gridSize = 0

    private var manualLat: Float = 0.0f

    private var manualLng: Float = 0.0f

    private var manualBearing: Float = 0.0f

    lateinit var loggingModes: Array<String>

    // LOG
    private lateinit var logEntriesAtomicReference: AtomicReference<List<LogEntry>>
    private lateinit var logEntries: ArrayList<LogEntry>
    private lateinit var dbHandler: MyDBHandler

    private lateinit var geojsonSourceLayerId: String
    /**
     * Starts at 0 until a setting is read.
     */
    private var heatMapOpacity: Int = 0

    private var estimatedBearing: Double = 0.0

    private var isMarkerShowing: Boolean = false
    private lateinit var showLogMenuItem: MenuItem

    private lateinit var logFilePathUriString: String

    private var myLength: Float = 8.5f
    var freq_filter: Long = 0

    private var detectLength: Float = 9.0f
    private var num_activations_required = 0

    private lateinit var estimateModeState : String

    private lateinit var drvDistantPoint : Point

    private lateinit var GEOJSON_SOURCE_ID: String
    private lateinit var MARKER_IMAGE_ID: String
    private lateinit var MARKER_LAYER_ID: String
    private lateinit var CALLOUT_LAYER_ID: String
    private lateinit var LINE_LAYER_ID: String
    private lateinit var PROPERTY_SELECTED: String
    private lateinit var LOGCOUNT: String
    private lateinit var BUBBLE_GPS: String
    private lateinit var BUBBLE_RDF: String
    private lateinit var BUBBLE_POWER: String
    private lateinit var BUBBLE_CONF: String
    private lateinit var BUBBLE_FREQ: String
    private lateinit var FULL360_LAYER_ID: String
    private lateinit var FULL360_SOURCE_ID: String
    private lateinit var LIVE_LINE_LAYER: String
    lateinit var  gridEstimationMode: GridEstimationMethod

    var timeElapsed = 0L


    private lateinit var heatMap: HeatMap
    /**
     * Unsized until assigned; doaArraySize stays 0 until then.
     */
    private lateinit var lastDOATimeStampArray: LongArray
    private lateinit var lastDOATimeStampArrayBlock: LongArray

    private var doaArraySize = 0

    lateinit var freqsFound: ArrayList<Long>
    lateinit var toneGenerator: GenerateTone

    // Cache for faster performance of color string computation
    private lateinit var precomputedColorStrings: ArrayList<String>
    lateinit var redColorString: String
    lateinit var magentaColorString: String
    lateinit var blackColorString: String
    private lateinit var tealColorString: String
    private lateinit var blueColorString: String

    // Data Class for maintaining state and values
    lateinit var headingSensor: HeadingSensor

    /**
     * ActivityResultLauncher instances must be registered before the activity reaches STARTED,
     * otherwise registration throws IllegalStateException.
     */
    private lateinit var notificationPermissionLauncher: androidx.activity.result.ActivityResultLauncher<String>
    private lateinit var requestLocationPermissionLauncher: ActivityResultLauncher<String>

    // DRV things
    lateinit var polyLineTask: PolyLineTask

    private lateinit var mapClickListener: OnMapClickListener
    private lateinit var mapLongClickListener: OnMapLongClickListener
    private lateinit var onIndicatorBearingChangedListener: OnIndicatorBearingChangedListener

}
