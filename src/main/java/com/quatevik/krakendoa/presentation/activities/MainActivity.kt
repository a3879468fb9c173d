/*
 * Runs the app's map screen: every style load rebuilds the GeoJSON sources and the line, circle,
 * symbol and raster layers, while MapViewModel LiveData drives DOA polling, navigation and camera
 * zoom. DOA responses pass through DoaListSender into a conflated channel that processDoaQueue
 * drains on a background coroutine. CSV logs chosen in the document picker are sampled into
 * logEntries, which feed the heat map, PolyLineTask and the frequency menu. Taps toggle callout
 * bitmaps by flipping each feature's selected flag, towers live in MyDBHandler, and TileStore
 * handles offline regions. setupPref must run before map setup, which reads its fields.
 */
package com.quatevik.krakendoa.presentation.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.ContextMenu
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.containsNan
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_ANTTYPE
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_ANTTYPE_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_COMPASS_BEARING
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_COMPASS_BEARING_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_CONF
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_CONF_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_DOAARRAY
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_DOAARRAY_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_FREQ
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_FREQ_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_GPS_BEARING
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_GPS_BEARING_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_LATENCY
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_LATENCY_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_LATITUDE
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_LATITUDE_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_LONGITUDE
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_LONGITUDE_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_PWR
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_PWR_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_RADIO_BEARING
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_RADIO_BEARING_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_STNBEARINGMODE
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_STNBEARINGMODE_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_STN_ID_n
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_TIMESTAMP
import com.quatevik.krakendoa.data.config.Config.Companion.IDX_TIMESTAMP_n
import com.quatevik.krakendoa.data.db.MyDBHandler
import com.quatevik.krakendoa.data.models.DoaButtonColorState
import com.quatevik.krakendoa.data.models.DownloadingProgressUiModel
import com.quatevik.krakendoa.data.models.DownloadingProgressUiState
import com.quatevik.krakendoa.data.models.HeadingSensor
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.data.models.MetricsUnit
import com.quatevik.krakendoa.data.models.RadioTower
import com.quatevik.krakendoa.data.models.TilesStorageCapacityUiModel
import com.quatevik.krakendoa.data.models.responses.KrakenDoaResponse
import com.quatevik.krakendoa.databinding.CustomDialogBinding
import com.quatevik.krakendoa.generateBitmap
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.fragments.EmptyFragment
import com.quatevik.krakendoa.presentation.fragments.NavigationFragment
import com.quatevik.krakendoa.presentation.utils.GenerateTone
import com.quatevik.krakendoa.presentation.utils.HeatMap
import com.quatevik.krakendoa.presentation.utils.PolyLineTask
import com.quatevik.krakendoa.presentation.utils.lazyViewModel
import com.quatevik.krakendoa.presentation.viewmodels.MapOfflineViewModel
import com.quatevik.krakendoa.presentation.viewmodels.MapViewModel
import com.quatevik.krakendoa.presentation.views.CustomBubbleLayout
import com.quatevik.krakendoa.setMaxZoom
import com.quatevik.krakendoa.setMinZoom
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.bindgen.Value
import com.mapbox.common.Cancelable
import com.mapbox.common.NetworkRestriction
import com.mapbox.common.TileRegionErrorType
import com.mapbox.common.TileRegionLoadOptions
import com.mapbox.common.TileRegionLoadProgress
import com.mapbox.common.TileStore
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.OfflineManager
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenBox
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.TilesetDescriptorOptions
import com.mapbox.maps.extension.style.expressions.dsl.generated.interpolate
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.RasterLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.generated.circleLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.generated.rasterLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.TextRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.generated.imageSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMapLongClickListener
import com.mapbox.maps.plugin.gestures.addOnMoveListener
import com.mapbox.maps.plugin.gestures.removeOnMapClickListener
import com.mapbox.maps.plugin.gestures.removeOnMapLongClickListener
import com.mapbox.maps.plugin.gestures.removeOnMoveListener
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import com.mapbox.maps.plugin.viewport.ViewportStatus
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateBearing
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions
import com.mapbox.maps.plugin.viewport.state.FollowPuckViewportState
import com.mapbox.maps.plugin.viewport.viewport
import com.mapbox.maps.toCameraOptions
import com.mapbox.turf.TurfMeasurement
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Top-level, so it outlives any one MainActivity instance. The text "null" marks that no log file
 * is chosen, and every check compares its string form against "null" rather than testing for a
 * real null.
 */
public var logFilePathUri = Uri.parse("null")
/**
 * Label shown in tvLogName; an empty string means no log file has been chosen, which setupUI tests
 * to choose between the red warning text and the file name.
 */
public var logFileText: String = ""

/**
 * Besides the screen itself, the activity is the permission listener, the callback for the
 * settings, downloading-details and downloading-progress dialogs, and the map's move listener, so
 * all of those call straight back into it.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode", "ClickableViewAccessibility")
@Suppress("TooManyFunctions", "DEPRECATION", "SpellCheckingInspection")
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
     * Set from the pref_camera_bearing preference on every setupPref call; cameraUpdate reads it
     * to choose between a north-up, puck-synced or untouched camera bearing.
     */
    lateinit var cameraMode: CameraMode

    enum class CameraZoomSetting { AUTO_ZOOM, FREE }
    /**
     * AUTO_ZOOM makes cameraUpdate fit both the vehicle and the estimated DOA point on screen;
     * FREE keeps the saved or current zoom and lets the follow-puck state move the camera.
     */
    lateinit var cameraZoomSetting: CameraZoomSetting

    /**
     * Assigned in setupMapView; the mapboxMap, viewport, location and ornament plugins are all
     * reached through this view.
     */
    private lateinit var mapView: MapView
    /**
     * Assigned only in enableLocation, which needs location permission, so onStop checks
     * isInitialized before touching it.
     */
    private lateinit var locationComponentPlugin: LocationComponentPlugin

    // FeatureCollection where we plot towers onto
    var towerFeatureCollection: FeatureCollection? = null
    /**
     * Log point features behind dataPointsSource; when it is null at style load the source starts
     * empty, and tap handling flips each feature's selected flag in place.
     */
    var dataPointsFeatureCollection: FeatureCollection? = null
    /**
     * Per-log-point 360-degree plots behind full360Source; opening a new log file sets it back to
     * null so the plots are rebuilt from that file.
     */
    var full360FeatureCollection: FeatureCollection? = null


    // Shared preferences for local storage
    lateinit var sharedPref: SharedPreferences

    //Compute GRID
    enum class GridEstimationMethod {
        RAYTRACE, // This is the raytrace algorithm
        INTERSECTION, // This is the intersection algorithm
        FULL360 // This is a full 360 deg compass plot around the station
    }

    var estimatedPoint: Point? = null

    /**
     * Latest bearing reported by the location puck; it stays null until the first callback, and
     * cameraUpdate falls back to the travel bearing it is given while it is null.
     */
    var currentPuckBearing: Float? = null

    /**
     * Event handlers for the items of the map long-click menu
     */
    companion object {
        const val defaultNavigation = -999.0
        const val TAG = "MainActivity"
        /**
         * In milliseconds, as passed to MapAnimationOptions.duration by the fly-to helpers and by
         * opening a log file.
         */
        const val MAP_ANIMATION_DURATION = 1000L

        const val LATITUDEMAX = 90.0
        const val LONGITUDEMIN = -180.0

        /**
         * Request codes for the create and open document pickers; onActivityResult sends both, and
         * REQUEST_CODE_OPEN_LOG too, to onLogFileOpened.
         */
        const val CREATE_FILE = 1
        const val PICK_CSV_FILE = 2
        const val JSON_CHARSET = "UTF-8"
        const val JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME"

        /**
         * Request code for SearchPlacesActivity; its OK result carries lng, ltd and title extras
         * that onActivityResult turns into a plotted search point.
         */
        const val REQUEST_CODE_AUTOCOMPLETE: Int = 1001

        const val REQUEST_CODE_FOR_LOGGING: Int = 10001

        // Loading Log menu
        const val REQUEST_CODE_OPEN_LOG: Int = 101

        /**
         * Half-width in screen pixels of the box queried around a tap, so the box is 10 by 10
         * pixels centred on the touch point.
         */
        private const val MARKER_RENDERED_FEATURE_QUERY_SIZE = 5.0

        /**
         * Copies the long-pressed point as text with latitude first, e.g. a point at longitude
         * 4.3, latitude 52.1 becomes "52.1, 4.3", after closing the long-click menu.
         */
        private fun onCopyCoordinatesClick(
            alertDialog: AlertDialog,
            mainActivity: MainActivity,
            longClickedPoint: Point,
            view: View
        ) {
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

        /**
         * Always stores the pressed point as the navigation destination; the navigation panel is
         * only rebuilt when navigation is not already running. navigationStarted must already hold
         * a value, or the !! throws.
         */
        private fun onNavigateClick(
            alertDialog: AlertDialog,
            mainActivity: MainActivity,
            longClickedPoint: Point,
            view: View
        ) {
            alertDialog.dismiss()
            mainActivity.apply {
                mapViewModel.setNavigationDestinationPoint(longClickedPoint)
                if (!mapViewModel.navigationStarted.value!!) {
                    // start navigation
                    hideNavigation()
                    // hideNavigation runs first so the panel is reset and the empty fragment
                    // swapped in before a fresh NavigationFragment for the new point replaces it.
                    showNavigation(longClickedPoint)
                }
            }
        }

        /**
         * Opens the add-marker dialog for the pressed point; the tower is only saved to the
         * database once that dialog's positive button is pressed with a non-empty name.
         */
        private fun onAddMarkerClick(
            alertDialog: AlertDialog,
            mainActivity: MainActivity,
            longClickedPoint: Point,
            view: View
        ) {
            alertDialog.dismiss()
            mainActivity.showAddMarkerDialog(longClickedPoint)
        }

        /**
         * Moves the heat-map grid centre to the pressed point and redraws the heat map and log
         * lines around it on a background coroutine.
         */
        private fun onShowLogsReloadClick(
            alertDialog: AlertDialog,
            mainActivity: MainActivity,
            longClickedPoint: Point,
            view: View
        ) {
            alertDialog.dismiss()
            mainActivity.showLogsReload(longClickedPoint)
        }


        /**
         * Hands the point to any app that handles geo: URIs; the same "lat,lon" pair is used as
         * both position and query, e.g. geo:52.1,4.3?q=52.1,4.3. Unlike the other handlers, it
         * takes the point before the activity.
         */
        private fun onOpenMapClick(
            alertDialog: AlertDialog,
            longClickedPoint: Point,
            mainActivity: MainActivity,
            view: View
        ) {
            alertDialog.dismiss()
            val longitude = longClickedPoint.longitude().toString()
            val latitude = longClickedPoint.latitude().toString()
            val latLongString = "$latitude,$longitude"
            val uri = "geo:$latLongString?q=$latLongString"
            mainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }

    /**
     * Menu items are assigned in onCreateOptionsMenu; until then they are null, and drawLogLines,
     * drawHeatMap and plotTowers fall back to saved preferences or defaults.
     */
    var showEstimateItem: MenuItem? = null
    private var showLogMenuItem: MenuItem? = null
    private var showTowersItem: MenuItem? = null

    // Settings menu
    private var menu: Menu? = null

    lateinit var mapboxMap: MapboxMap

    var confidenceProgressBar: ProgressBar? = null

    private var speedoText: TextView? = null
    var confidenceTextDebug: TextView? = null

    private var fabNavigation: FloatingActionButton? = null
    private var fabClearAll: FloatingActionButton? = null
    /**
     * Its tint shows the DOA state: the doaStarted observer and shouldHandleDoa repaint it green
     * or orange as the view model's button colour state changes.
     */
    var fabUpdate: FloatingActionButton? = null
    /**
     * The GeoJSON sources created by setupMapLayers; they are null until a style has loaded, and
     * refreshSource does nothing while they are null.
     */
    var dataPointsSource: GeoJsonSource? = null
    var full360Source: GeoJsonSource? = null
    var towerSource: GeoJsonSource? = null

    // Mapbox related variables
    private var offlineManager: OfflineManager? = null
    /**
     * Handle of the running tile region download; the progress dialog's neutral button and
     * onDestroy cancel it and set it back to null.
     */
    private var tileDownloadingCancelable: Cancelable? = null
    /**
     * Created in setupMapView; downloading, listing and deleting tile regions all go through it
     * and are skipped while it is null.
     */
    private var tileStore: TileStore? = null

    private lateinit var fragmentContainer: FrameLayout
    /**
     * Looked up and recreated on every setupPref call, so hideNavigation always swaps in the
     * newest EmptyFragment instance.
     */
    private var emptyFragment: EmptyFragment? = null
    /**
     * map ViewModel, created lazily with a SavedStateHandle-aware factory.
     */
    val mapViewModel: MapViewModel by lazyViewModel { MapViewModelProvider(it) }

    /**
     * offline map ViewModel, created lazily with a SavedStateHandle-aware factory.
     */
    private val mapOfflineViewModel: MapOfflineViewModel by lazyViewModel { MapOfflineViewModelProvider(it) }

    /**
     * Created on first use with this activity as its listener, so its results arrive in
     * onPermissionResult and onExplanationNeeded.
     */
    private val permissionManager by lazy {
        PermissionsManager(
            this

        )
    }


    // In mainActivity controls passed from layout (activity_main. XML)
    private var fabMultiVFO: FloatingActionButton? = null
    private var fabSaveLog: FloatingActionButton? = null
    private var fabLoadLog: FloatingActionButton? = null
    var tvLogName: TextView? = null

    /**
     * Minimum speed for isVehicleMoving, compared directly with the speed value it receives; read
     * from a string preference with default 2.
     */
    private var loggingStationaryThreshold: Int = 2

    // For RDF mapper server
    private lateinit var RDF_Mapper_serverEndpoint: String
    private lateinit var RDF_Mapper_serverName: String
    /**
     * While false, rdfMapperUpload sends nothing; the endpoint and server name beside it are
     * reread from preferences on each setupPref call.
     */
    private var isRDFMapperUploadEnabled: Boolean = false


    // For ADER-Web-App server
    private lateinit var serverEndpoint: String
    private var isIgnoreGPS = false

    /**
     * Lowest confidence and power a log entry needs to pass filterLogs; setupPref reads them with
     * defaults 0 and -200.0.
     */
    private var myconf = 0f
    private var mypwr = 0f

    /**
     * Position flyToKrakenCenter centres on; while either value is null the camera flies to
     * longitude 0, latitude 0 instead.
     */
    var krakenLat: Double? = null
    var krakenLng: Double? = null

    /**
     * Read from the pref_useKalman preference, default true.
     */
    private var useAveraging: Boolean = true

    /**
     * Compared against entries of loggingModes: index 0 makes every speed count as moving, and
     * index 2 keeps DOA handling on while the vehicle stands still.
     */
    lateinit var loggingMode: String
    lateinit var enableTone: String

    private var logPlotSkipStep: Int = 5
    /**
     * In milliseconds: setupPref multiplies the pref_log_period value by 1000, so a stored "5"
     * becomes 5000.
     */
    var logPeriod: Int = 5000
    /**
     * Read from pref_log_gridsize on every setupPref call.
     */
    var gridSize: Int = 20 // default grid size

    /**
     * Camera targets for the MANUAL heading sensor in flyToManual; flyToKrakenCenter also uses
     * manualBearing as its camera bearing.
     */
    var manualBearing: Float = 0F
    var manualLat: Float = 0F
    var manualLng: Float = 0F

    /**
     * Loaded from a resource array in onCreate; code indexes entries 0 and 2 directly, so the
     * array must hold at least three modes.
     */
    lateinit var loggingModes: Array<String>

    // LOG
    var logEntriesAtomicReference: AtomicReference<List<LogEntry>> = AtomicReference(emptyList())
    /**
     * The loaded log; readLogEntries replaces it wholesale, the clear-all button empties it, and
     * its middle entry by index centres the heat map and camera.
     */
    var logEntries: ArrayList<LogEntry> = ArrayList()
    /**
     * DB handler
     */
    private var dbHandler: MyDBHandler = MyDBHandler(this, null, null, 1)

    /**
     * Same id as the bearing-line source that setupMapLayers adds.
     */
    val geojsonSourceLayerId = "bearing-line-source"
    /**
     * Treated as a percentage: setupMapLayers divides it by 100 for the raster opacity, so 70
     * becomes 0.7; the default read in setupPref is 100.
     */
    var heatMapOpacity = 0

    private var estimatedBearing: Double = 0.0

    private var isMarkerShowing: Boolean = false

    private var logFilePathUriString = "null"

    /**
     * Length in kilometres of the heading, averaged and grid-centre lines, read from
     * pref_log_plot_length with default 10.0.
     */
    var myLength: Float = 0f
    /**
     * Frequency in Hz that filterLogs keeps; -1 is the Single VFO value. readLogEntries sets it to
     * -1, then to the first frequency found in the file.
     */
    var freq_filter: Long = -1

    var detectLength: Float = 0f
    var num_activations_required: Int = 0

    /**
     * setEstimateMode cycles it Auto, DOA Avg, Grid Centroid and back to Auto; any other string
     * stops the cycle.
     */
    var estimateModeState: String = "Auto"

    /**
     * Set by addAveragedLine to the point 5 km from the vehicle along the averaged bearing.
     */
    var drvDistantPoint: Point? = null

    /**
     * Source id of the log point markers and callouts in setupMapLayers.
     */
    val GEOJSON_SOURCE_ID = "DATAPOINTS_SOURCE_ID"
    private val MARKER_IMAGE_ID = "MARKER_IMAGE_ID"
    private val MARKER_LAYER_ID = "MARKER_LAYER_ID"
    private val CALLOUT_LAYER_ID = "CALLOUT_LAYER_ID"
    private val LINE_LAYER_ID = "lineLayer"
    /**
     * Boolean feature property; the callout and 360 layers draw a feature only while it is true,
     * and tap handling flips it in place.
     */
    val PROPERTY_SELECTED = "selected"
    /**
     * The "name" property holds a feature's log number; the callout layer's {name} icon template
     * and setImageGenResults both use it as the image id, so a bitmap added under that id appears
     * as that feature's callout.
     */
    val LOGCOUNT = "name"
    /**
     * Feature property keys whose string values generateLogPointsCallout formats into the
     * callout's text rows.
     */
    val BUBBLE_GPS = "bubble_gps"
    val BUBBLE_RDF = "bubble_rdf"
    val BUBBLE_POWER = "bubble_power"
    val BUBBLE_CONF = "bubble_conf"
    val BUBBLE_FREQ = "bubble_freq"

    /**
     * The doaStarted observer makes this layer and the live line layer visible when polling
     * starts.
     */
    val FULL360_LAYER_ID = "full-360-layer"
    val FULL360_SOURCE_ID = "full-360-source"
    val LIVE_LINE_LAYER = "live-line-layer"
    /**
     * setupPref sets it to FULL360 on every call, whatever it held before.
     */
    lateinit var  gridEstimationMode: GridEstimationMethod

    /**
     * rdfMapperUpload only sends while this is above 1000.
     */
    var timeElapsed = 0L


    // heat map stuff
    var heatMap: HeatMap = HeatMap(this)

    /**
     * Two zero-filled timestamp arrays of 128 slots; the clear-all button replaces both with
     * zero-filled arrays of 256 slots.
     */
    var lastDOATimeStampArray = LongArray(128) { 0 }
    var lastDOATimeStampArrayBlock = LongArray(128) { 0 }

    /**
     * One less than the DOA array length: log parsing reads doaArraySize + 1 values per row, 360
     * with the default 359.
     */
    private var doaArraySize: Int = 359

    /**
     * Distinct frequencies of the loaded log in first-seen order; the context menu lists them and
     * adds -1, shown as Single VFO.
     */
    var freqsFound = arrayListOf<Long>()


    // GenerateTone class
    val toneGenerator = GenerateTone(100)

    // Cache for faster performance of color string computation
    val precomputedColorStrings: ArrayList<String> = precomputeMyColorString()

    /**
     * "%02x" prints each channel as two lowercase hex digits, so 255, 0, 0 becomes "#ff0000";
     * these strings are stored as the lineColor feature property that the line styles read.
     */
    val redColorString = String.format("#%02x%02x%02x", 255, 0, 0)
    val magentaColorString = String.format("#%02x%02x%02x", 255, 0, 255)
    val blackColorString = String.format("#%02x%02x%02x", 0, 0, 0)
    private val tealColorString = String.format("#%02x%02x%02x", 0, 255, 255)
    private val blueColorString = String.format("#%02x%02x%02x", 0, 0, 255)

    // Data Class for maintaining state and values
    lateinit var headingSensor: HeadingSensor

    /**
     * Notification Permission
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Only a grant is acknowledged with a toast; a denial changes nothing.
            Toast.makeText(
                this, getString(R.string.notifications_permission_granted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Created on first use, which needs mapView to exist already; followUserLocationNorth, the
     * zoom buttons and cameraUpdate all rewrite its options, so each transition uses the last zoom
     * and bearing set.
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
     * Registered while the activity is constructed, as registerForActivityResult requires; a grant
     * enables location and then asks for notifications, a denial opens the go-to-settings dialog.
     */
    private val requestLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            enableLocation()
            // Once we get location permissions, ask for notification permission
            requestNotificationsPermission()
        } else {
            // Permission denied. Prompt user to go to settings
            val newFragment = GoToSettingsDialogFragment(this)
            newFragment.show(supportFragmentManager, "GoToSettingsDialogFragment")
        }
    }

    /**
     * Puck size follows zoom linearly from scale 3.4 at zoom 0 to 7.0 at zoom 20, so zoom 10 gives
     * 5.2.
     */
    private val compassUserLocationPuck: LocationPuck2D by lazy {
        // Create custom user puck
        LocationPuck2D(
            bearingImage = ImageHolder.from(R.drawable.ic_compass_puck_icon),
            shadowImage = ImageHolder.from(R.drawable.user_puck_icon_shadow),
            scaleExpression = interpolate {
                linear()
                zoom()
                stop { literal(0.0); literal(3.4) }
                stop { literal(20.0); literal(7.0) }
            }.toJson()
        )
    }

    /**
     * Same linear zoom interpolation with a smaller range, 0.1 at zoom 0 to 1.3 at zoom 20, e.g.
     * 0.7 at zoom 10.
     */
    private val gpsUserLocationPuck: LocationPuck2D by lazy {
        // Create custom user puck
        val gpsLocationPuck = BitmapFactory.decodeResource(resources, R.drawable.ic_gps_puck_with_bearing)

        LocationPuck2D(
            bearingImage = ImageHolder.from(gpsLocationPuck),
            shadowImage = ImageHolder.from(R.drawable.user_puck_icon_shadow),
            scaleExpression = interpolate {
                linear()
                zoom()
                stop { literal(0.0); literal(0.1) }
                stop { literal(20.0); literal(1.3) }
            }.toJson()
        )
    }

    /**
     * Used for both the KRAKEN and the MANUAL heading sensor in recenterMap; it scales like the
     * compass puck, 3.4 to 7.0.
     */
    private val krakenUserLocationPuck: LocationPuck2D by lazy {
        // Create custom user puck
        val satellitePuck = BitmapFactory.decodeResource(resources, R.drawable.ic_satellite_puck)

        LocationPuck2D(
            bearingImage = ImageHolder.from(satellitePuck),
            shadowImage = ImageHolder.from(R.drawable.user_puck_icon_shadow),
            scaleExpression = interpolate {
                linear()
                zoom()
                stop { literal(0.0); literal(3.4) }
                stop { literal(20.0); literal(7.0) }
            }.toJson()
        )
    }

    // DRV things
    var polyLineTask: PolyLineTask? = null

    /**
     * Both handlers see every tap, so tower callouts and log point callouts are toggled
     * independently; returning true marks the click as consumed.
     */
    private val mapClickListener = OnMapClickListener { point ->
        handleClickIconTower(point)
        handleClickIcon(point)
        true
    }

    /**
     * The query box reaches 5 pixels on each side of the press point, so a 10 by 10 pixel square
     * around it is searched.
     */
    private val mapLongClickListener = OnMapLongClickListener { longClickedPoint ->
        val coordinate = mapboxMap.pixelForCoordinate(longClickedPoint)

        // Only the callout layer is queried, and it draws towers only while selected, so a tower
        // can be deleted this way only while its callout is showing.
        val clickableTowersLayer=listOf<String>("tower-callout-layer")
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
            if(featureList.isNotEmpty()){
                // The tower row is found by the latitude and longitude strings plotTowers wrote
                // with Double.toString; the !! throws if either property is missing from the
                // feature.
                val towerLat = featureList[0].getStringProperty("latitude")
                val towerLng = featureList[0].getStringProperty("longitude")
                dbHandler.deleteTower(towerLat!!, towerLng!!)
                Toast.makeText(
                    this@MainActivity,
                    R.string.marker_delete_successful,
                    Toast.LENGTH_LONG
                ).show()
                // Rebuilding the tower collection from the database removes the deleted tower from
                // the map.
                plotTowers()
            }
            else{
                // Otherwise a custom dialog offers five actions; each handler receives the dialog
                // so it can dismiss it before acting.
                val binding = CustomDialogBinding.inflate(LayoutInflater.from(this))

                val customDialog = AlertDialog.Builder(this).setView(binding.root).setTitle("").show()

                binding.tvAddMarker.setOnClickListener {
                    onAddMarkerClick(customDialog, this, longClickedPoint, it)
                }

                binding.tvMoveGrid.setOnClickListener{
                    onShowLogsReloadClick(customDialog, this, longClickedPoint, it)
                }

                binding.tvNavigate.setOnClickListener {
                    onNavigateClick(customDialog, this, longClickedPoint, it)
                }
                binding.tvCopyCoordinates.setOnClickListener {
                    onCopyCoordinatesClick(customDialog, this, longClickedPoint, it)
                }
                binding.tvOpenGoogleMaps.setOnClickListener {
                    onOpenMapClick(customDialog, longClickedPoint, this, it)
                }
            }
        }

        // The query result arrives later in its callback, so the press is consumed before it is
        // known whether a tower was hit.
        true
    }

    /**
     * Kept as one instance so enableLocation and onStop can remove exactly the listener that was
     * added.
     */
    private val onIndicatorBearingChangedListener = OnIndicatorBearingChangedListener {
        currentPuckBearing = it.toFloat()
    }

    /**
     * Rereads preferences on every resume, so settings changed elsewhere take effect, re-enables
     * location when permission is held, and rebuilds the heat map around the log's middle entry
     * off the main thread.
     */
    override fun onResume() {
        super.onResume()
        setupPref()
        if (PermissionsManager.areLocationPermissionsGranted(this)) {
            enableLocation()
        }
        lifecycleScope.launch(Dispatchers.Default) {
            // The middle entry is chosen by index: 9 entries give index 4, 10 give index 5.
            if (logEntries.size > 0) {
                heatMap.checkAndUpdateGridCenter(
                    Point.fromLngLat(
                        logEntries[logEntries.size / 2].longitude,
                        logEntries[logEntries.size / 2].latitude
                    ),
                    true
                )
            }
            // Heat map first, then log lines, both called from the Default dispatcher; each moves
            // its layer visibility change onto the main thread itself.
            drawHeatMap()
            drawLogLines()
        }
    }

    /**
     * Observers are attached before the setup calls; since LiveData only delivers while the
     * activity is at least started, the doaStarted observer sees fabUpdate and mapboxMap already
     * assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        estimatedBearing = -999.0
        loggingMode = getString(R.string.logging_mode_default)
        // Holds the mode values setupPref's loggingMode is compared against.
        loggingModes = resources.getStringArray(R.array.default_logging_modes_values)

        // A cancel signal hides the navigation panel and is then set back to false, so the stored
        // true is not delivered again to a later observer.
        mapViewModel.cancelNavigationClickedLiveData.observe(this, Observer { cancel ->
            if (cancel) {
                hideNavigation()
                mapViewModel.cancelNavigationClicked(false)
            }
        })

        // Refresh requests are ignored unless DOA polling is on; the redraw runs on the Default
        // dispatcher.
        mapViewModel.onRefreshHeatmap.observe(this, Observer {
            if (mapViewModel.doaStarted.value!!) {
                lifecycleScope.launch(Dispatchers.Default) {
                    drawHeatMapAndLogLines()
                }
            }
        })

        // On start it shows the live and 360 layers, resets the frequency filter when at most one
        // frequency is known, paints fabUpdate green, and starts polling only when location
        // permission is held.
        mapViewModel.doaStarted.observe(this, Observer { startUpdating ->
            if (startUpdating) {
                mapboxMap.getStyle {
                    it.getLayerAs<LineLayer>(LIVE_LINE_LAYER)?.visibility(Visibility.VISIBLE)
                    it.getLayerAs<LineLayer>(FULL360_LAYER_ID)?.visibility(Visibility.VISIBLE)
                }
                // Zero or one known frequency sets the filter back to -1, the Single VFO value.
                if(freqsFound.size <= 1){
                    freq_filter=-1
                }
                fabUpdate!!.setImageDrawable(resources.getDrawable(R.drawable.ic_doa_arrow_24dp))
                fabUpdate!!.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#77e03a"))
                mapViewModel.setDoaButtonColorState(DoaButtonColorState.GREEN)

                // Exceptions from starting the poll are only logged.
                try {
                    if (PermissionsManager.areLocationPermissionsGranted(this)) mapViewModel.startDoaPolling()
                    else Toast.makeText(
                        this,
                        "No location permission granted",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: Exception) {
                    Timber.e("Exception: $e")
                }
            } else {
                // On stop, polling halts first; then updateDoaButtonWithMain runs on the Default
                // dispatcher and clearFull360SourceAndNavigate on the main thread, in that order.
                mapViewModel.stopDOAPolling()

                lifecycleScope.launch(Dispatchers.Default) {
                    updateDoaButtonWithMain()
                    withContext(Dispatchers.Main) { clearFull360SourceAndNavigate() }
                }
            }
        })

        // Order matters: setupPref fills sharedPref and the fields the map layers read,
        // setupMapView starts loading the style, and setupUI binds the buttons and text views.
        setupPref()
        setupMapView()
        setupUI()

        // Only the most recent request is kept
        val requestQueue = Channel<List<KrakenDoaResponse>>(Channel.CONFLATED)


        // The sender refreshes both source references for each list; the polling job reads them.
        val geoJsonSourceLines = Ref.ObjectRef<GeoJsonSource?>()
        // Ref.ObjectRef boxes let the observer side and the queue-reading coroutine share the same
        // two mutable source references.
        val fullDOA360 = Ref.ObjectRef<GeoJsonSource?>()
        // Each response list is handed to a new DoaListSender; since the channel is conflated, a
        // list not yet taken by the reader is replaced by the newer one.
        mapViewModel.doaResponse.observe(this, Observer { data ->
            DoaListSender(geoJsonSourceLines, this, fullDOA360, requestQueue)(data)
        })
        // Launched once in lifecycleScope on the Default dispatcher, so it is cancelled together
        // with the activity.
        lifecycleScope.launch(Dispatchers.Default) {
            processDoaQueue(requestQueue, this@MainActivity, geoJsonSourceLines, fullDOA360)
        }
    }



    /**
     * Reloads every preference-backed field; string preferences are parsed with toInt or toFloat,
     * so a stored non-numeric value throws here. It ends by resetting the heat map grid on every
     * call.
     */
    private fun setupPref() {
        // Looked up on every call; a new EmptyFragment instance replaces the previous one each
        // time.
        fragmentContainer = findViewById(R.id.navigation_fragment)
        emptyFragment = EmptyFragment.newInstance()

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false) //set shared preference to default the first time per init
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        serverEndpoint = sharedPref.getString("pref_server_address", getString(R.string.default_server_address))!!
        RDF_Mapper_serverEndpoint = sharedPref.getString("pref_rdf_mapper_server_address", getString(R.string.default_RDF_mapper_server_address))!!
        RDF_Mapper_serverName = sharedPref.getString("pref_rdf_mapper_server_name", getString(R.string.default_RDF_mapper_server_name))!!
        isRDFMapperUploadEnabled = sharedPref.getBoolean("pref_rdf_mapper_server_on", false)
        isIgnoreGPS = sharedPref.getBoolean("pref_ignoregps", false)
        useAveraging = sharedPref.getBoolean("pref_useKalman", true)
        enableTone= sharedPref.getString("pref_tone_mode", "No Tone")!!
        loggingMode = sharedPref.getString("pref_logging_modes", getString(R.string.logging_mode_default))!!
        // Unlike the other numeric preferences, a null stored string falls back to 2 here; a
        // non-numeric string still throws.
        loggingStationaryThreshold =
            sharedPref.getString("pref_logging_stationary_threshold", "2")?.toInt()
                ?: 2
        logPlotSkipStep =
            sharedPref.getString("pref_log_plot_skip", getString(R.string.default_plotting_step))!!
                .toInt()
        logPeriod =
            sharedPref.getString("pref_log_period", getString(R.string.default_log_period))!!
                .toInt() * 1000
        gridSize =
            sharedPref.getString("pref_log_gridsize", getString(R.string.default_gridSize))!!
                .toInt()
        num_activations_required = sharedPref.getString(
            "pref_numactivations", getString(R.string.default_num_activations)
        )!!.toInt()
        myLength = sharedPref.getString("pref_log_plot_length", "10.0")!!.toFloat()
        detectLength = sharedPref.getString("pref_detect_length", "10.0")!!.toFloat()
        myconf = sharedPref.getString("pref_conf", "0")!!.toFloat()
        mypwr = sharedPref.getString("pref_pwr", "-200.0")!!.toFloat()
        manualBearing = sharedPref.getString("pref_manual_direction", "0.0")!!.toFloat()
        manualLat = sharedPref.getString("pref_manual_lat", "0.0")!!.toFloat()
        manualLng = sharedPref.getString("pref_manual_lng", "0.0")!!.toFloat()
        val headingSensorRead = sharedPref.getString("pref_heading_sensor", getString(R.string.default_location_mode))!!
        val cameraMovement = sharedPref.getString("pref_camera_bearing", getString(R.string.default_camera_bearing))!!
        val cameraZoomMovement = sharedPref.getString("pref_camera_zoom_setting", getString(R.string.default_camera_zoom_setting))!!
        heatMapOpacity = sharedPref.getInt("pref_heatmap_opacity_setting", 100)


        // Matched ignoring case; any value other than GPS, COMPASS or KRAKEN selects MANUAL.
        headingSensor = when {
            headingSensorRead.equals("GPS", ignoreCase = true) -> {
                HeadingSensor.GPS
            }
            headingSensorRead.equals("COMPASS", ignoreCase = true) -> {
                HeadingSensor.COMPASS
            }
            headingSensorRead.equals("KRAKEN", ignoreCase = true) -> {
                HeadingSensor.KRAKEN
            }
            else -> {
                HeadingSensor.MANUAL
            }
        }

        // Only "Always North" and "Travel Direction", in any case, pick a mode; anything else
        // leaves the camera bearing FREE.
        cameraMode = when {
            cameraMovement.equals("Always North", ignoreCase = true) -> {
                CameraMode.ALWAYS_NORTH
            }
            cameraMovement.equals("Travel Direction", ignoreCase = true) -> {
                CameraMode.TRAVEL_DIRECTION
            }
            else -> {
                CameraMode.FREE
            }
        }
        // Only "Auto Zoom", in any case, enables automatic zoom; every other value is FREE.
        cameraZoomSetting = when {
            cameraZoomMovement.equals("Auto Zoom", ignoreCase = true) -> {
                CameraZoomSetting.AUTO_ZOOM
            }
            else -> {
                CameraZoomSetting.FREE
            }
        }
        gridEstimationMode = GridEstimationMethod.FULL360 //0=RAYTRACE, 1=INTERSECTION, 2=FULL360

        heatMap.gridReset()
    }



    /**
     * Every tap first clears all log point callouts and 360 selections; a tap on a marker then
     * passes that marker's log number to selectClickedFeature.
     */
    private fun handleClickIcon(coordinatePoint: Point) {
        val screenPoint = mapboxMap.pixelForCoordinate(coordinatePoint)

        val screenBox = ScreenBox(
            ScreenCoordinate(screenPoint.x - MARKER_RENDERED_FEATURE_QUERY_SIZE, screenPoint.y - MARKER_RENDERED_FEATURE_QUERY_SIZE),
            ScreenCoordinate(screenPoint.x + MARKER_RENDERED_FEATURE_QUERY_SIZE, screenPoint.y + MARKER_RENDERED_FEATURE_QUERY_SIZE)
        )

        // Query the map for features using the MARKER_LAYER_ID
        mapboxMap.queryRenderedFeatures(
            RenderedQueryGeometry.valueOf(screenBox),
            RenderedQueryOptions(listOf(MARKER_LAYER_ID), null)
        ) { expected ->
            val features = expected.value?.map { feature ->
                feature.queriedFeature.feature
            } ?: emptyList()
            // When several markers overlap the 10 by 10 pixel box, the first feature returned
            // wins.
            if (features.isNotEmpty()) {
                val logCount =
                    features[0].getStringProperty(LOGCOUNT)!!.toInt()
                removeCallouts(dataPointsSource, dataPointsFeatureCollection, LOGCOUNT)
                removeFull360(full360Source, full360FeatureCollection)
                // lifecycleScope launches on the main dispatcher by default, so
                // selectClickedFeature starts on the UI thread.
                lifecycleScope.launch {
                    selectClickedFeature(logCount, features)
                }
            }else{
                removeCallouts(dataPointsSource, dataPointsFeatureCollection, LOGCOUNT)
                removeFull360(full360Source, full360FeatureCollection)
            }
        }
    }

    // Builds the log point Callout bitmap off the main thread, then adds it to the map style
    suspend fun generateLogPointsCallout(feature: Feature) {
        // The inflated bubble is never attached to a window; it is only filled in, measured and
        // drawn into a bitmap on the Default dispatcher.
        withContext(Dispatchers.Default) {
            val imagesMap = HashMap<String, Bitmap>()
            val inflater = LayoutInflater.from(this@MainActivity)
            val bubbleLayout =
                inflater.inflate(R.layout.symbol_layer_info_window_layout_callout, null) as CustomBubbleLayout

            // Generate LogPoint Callout
            val logCount = feature.getStringProperty(LOGCOUNT)
            bubbleLayout.findViewById<TextView>(R.id.info_window_title).text = String.format(
                "Log Number: %s", logCount
            )

            // Builds BUBBLE_GPS text
            val gpsText = feature.getStringProperty(BUBBLE_GPS)
            val gpsTextView = bubbleLayout.findViewById<TextView>(R.id.info_window_gps)
            gpsTextView.text = String.format(
                getString(R.string.bubble_gps), gpsText
            )

            // Builds BUBBLE_RDF text
            val rdfText = feature.getStringProperty(BUBBLE_RDF)
            val rdfTextView = bubbleLayout.findViewById<TextView>(R.id.info_window_rdf)
            rdfTextView.text = String.format(
                getString(R.string.bubble_rdf), rdfText
            )

            // Builds BUBBLE_PWR text
            val powerText = feature.getStringProperty(BUBBLE_POWER)
            val powerTextView = bubbleLayout.findViewById<TextView>(R.id.info_window_pwr)
            powerTextView.text = String.format(
                getString(R.string.bubble_power), powerText
            )

            // Builds BUBBLE_CONF text
            val confText = feature.getStringProperty(BUBBLE_CONF)
            val confTextView = bubbleLayout.findViewById<TextView>(R.id.info_window_conf)
            confTextView.text = String.format(
                getString(R.string.bubble_conf), confText
            )

            // Builds BUBBLE_FREQ text
            val freqText = feature.getStringProperty(BUBBLE_FREQ)
            val freqTextView = bubbleLayout.findViewById<TextView>(R.id.info_window_freq)
            freqTextView.text = String.format(
                getString(R.string.bubble_freq), freqText
            )

            // A spec of 0 with UNSPECIFIED lets the bubble take its natural size, which the arrow
            // position below depends on.
            val measureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            bubbleLayout.measure(measureSpec, measureSpec)

            val measuredWidth = bubbleLayout.measuredWidth.toFloat()

            // Places the arrow 5 pixels left of the centre, e.g. a bubble 200 pixels wide gets its
            // arrow at 95.
            bubbleLayout.setArrowPosition((measuredWidth / 2) - 5)

            val bitmap = bubbleLayout.generateBitmap()
            // The bitmap is keyed by the log number that the callout layer's {name} template looks
            // up; a missing name property throws here through !!.
            imagesMap[logCount!!] = bitmap
            withContext(Dispatchers.Main) {
                setImageGenResults(imagesMap)
            }
        }
    }

    /**
     * Toggles the callout of the tapped tower. Matching is by name, so every tower sharing that
     * name toggles together; a tap that hits no tower clears every tower callout.
     */
    private fun handleClickIconTower(coordinatePoint: Point) {
        val screenPoint = mapboxMap.pixelForCoordinate(coordinatePoint)
        val toleranceNorm = 5.0
        val rect = ScreenBox(
            ScreenCoordinate(
                screenPoint.x - toleranceNorm,
                screenPoint.y - toleranceNorm
            ),
            ScreenCoordinate(
                screenPoint.x + toleranceNorm,
                screenPoint.y + toleranceNorm
            )
        )
        mapboxMap.queryRenderedFeatures(
            RenderedQueryGeometry.valueOf(rect),
            RenderedQueryOptions(listOf("tower-layer"), null),
        ) { expected ->
            val features = expected.value?.map { it.queriedFeature.feature } ?: emptyList()
            if (features.isNotEmpty()) {
                val selectedFeature = features[0]
                val selectTowerName = selectedFeature.getStringProperty("name")
                // See if we have a Callout for this selected point and remove it, otherwise create one
                towerFeatureCollection?.features()?.forEachIndexed { index, feature ->
                    val towerName = feature.getStringProperty("name")
                    if (towerName == selectTowerName) {
                        // A selected tower is deselected and its bitmap removed; an unselected one
                        // is selected and gets a freshly generated callout.
                        if (featureSelectStatus(index, towerFeatureCollection)) {
                            setFeatureSelectState(
                                feature,
                                false,
                                towerSource,
                                towerFeatureCollection
                            )
                            removeImage(selectTowerName!!)
                        } else {
                            // setSelected looks the feature up again by the same index in the same
                            // collection.
                            setSelected(index, towerSource, towerFeatureCollection)
                            // Generate the Callout for the selected item
                            lifecycleScope.launch {
                                generateTowerCallouts(feature)
                            }
                        }

                    }
                }
            } else {
                // just take out all of them at the same time
                removeCallouts(towerSource, towerFeatureCollection, "name")
            }
        }
    }

    // Builds the tower Callout bitmap off the main thread, then adds it to the map style
    suspend fun generateTowerCallouts(feature: Feature) {
        withContext(Dispatchers.Default) {
            val imagesMap = HashMap<String, Bitmap>()
            val inflater = LayoutInflater.from(this@MainActivity)
            val bubbleLayout =
                inflater.inflate(
                    R.layout.tower_layer_info_window_layout_callout,
                    null
                ) as CustomBubbleLayout

            // Generate TowerPoint Callout
            val towerName = feature.getStringProperty("name")
            bubbleLayout.findViewById<TextView>(R.id.info_window_title).text = String.format(
                "Tower Name: %s", towerName
            )

            // Builds frequency text
            val freqText = feature.getStringProperty("frequency")
            val freqTextView = bubbleLayout.findViewById<TextView>(R.id.frequency_text)
            freqTextView.text = String.format(
                getString(R.string.frequency), freqText
            )

            // Builds latitude text
            val latText = feature.getStringProperty("latitude")
            val latTextView = bubbleLayout.findViewById<TextView>(R.id.latitude_text)
            latTextView.text = String.format(
                getString(R.string.latitude), latText
            )

            // Builds longitude text
            val lonText = feature.getStringProperty("longitude")
            val lonTextView = bubbleLayout.findViewById<TextView>(R.id.longitude_text)
            lonTextView.text = String.format(
                getString(R.string.longitude), lonText
            )

            // Builds note text
            val noteText = feature.getStringProperty("note")
            val noteTextView = bubbleLayout.findViewById<TextView>(R.id.note_text)
            noteTextView.text = String.format(
                getString(R.string.note), noteText
            )

            // Builds delete text
            val deleteText = feature.getStringProperty("delete_text")
            val deleteTextView = bubbleLayout.findViewById<TextView>(R.id.delete_text)
            deleteTextView.text = String.format(
                "Long press on this popup to delete marker", deleteText
            )

            val measureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            bubbleLayout.measure(measureSpec, measureSpec)

            val measuredWidth = bubbleLayout.measuredWidth.toFloat()

            bubbleLayout.setArrowPosition((measuredWidth / 2) - 5)

            val bitmap = bubbleLayout.generateBitmap()
            // The image id is the tower name, matching the {name} template of tower-callout-layer,
            // so towers sharing a name share one callout image; a missing name throws through !!.
            imagesMap[towerName!!] = bitmap
            withContext(Dispatchers.Main) {
                setImageGenResults(imagesMap)
            }
        }
    }

    /**
     * Clears the selected flag on each selected feature without touching style images; every
     * deselection pushes the whole collection to the source again.
     */
    private fun removeFull360(source: GeoJsonSource?, featureCollection: FeatureCollection?) {
        featureCollection?.features()?.forEachIndexed { index, feature ->
            if (featureSelectStatus(index, featureCollection)) {
                setFeatureSelectState(
                    feature,
                    false,
                    source,
                    featureCollection
                )
            }
        }
    }

    /**
     * For each selected feature: clear the flag, push the collection to the source, and remove the
     * style image named by that feature's key property.
     */
    private fun removeCallouts(source: GeoJsonSource?, featureCollection: FeatureCollection?, key: String) {
        // just take out all of them at the same time
        featureCollection?.features()?.forEachIndexed { index, feature ->
            if (featureSelectStatus(index, featureCollection)) {
                setFeatureSelectState(
                    feature,
                    false,
                    source,
                    featureCollection
                )
                // The key differs by caller: LOGCOUNT for log points and "name" for towers, both
                // being the property that names the callout image.
                removeImage(feature.getStringProperty(key))
            }
        }
    }

    /**
     * Needs a non-null collection, since !! throws otherwise, and an index inside it; the source
     * is pushed once by setFeatureSelectState and again here.
     */
    fun setSelected(index: Int, source: GeoJsonSource?, featureCollection: FeatureCollection?) {
        if (featureCollection!!.features() != null) {
            if (featureCollection.features()!!.size > 0) {
                val feature = featureCollection.features()!![index]
                setFeatureSelectState(feature, true, source, featureCollection)
                refreshSource(source, featureCollection)
            }
        }
    }

    /**
     * A null collection counts as not selected; features built by plotTowers always carry the
     * flag, set to false.
     */
    private fun featureSelectStatus(index: Int, featureCollection: FeatureCollection?): Boolean {
        if (featureCollection == null) {
            return false
        } else {
            return featureCollection.features()!![index].getBooleanProperty(PROPERTY_SELECTED)
        }
    }

    /**
     * Changes the feature's properties in place, so the collection holding it sees the new value;
     * a feature without properties is left as it is and nothing is refreshed.
     */
    private fun setFeatureSelectState(feature: Feature, selectedState: Boolean, source: GeoJsonSource?, featureCollection: FeatureCollection?) {
        if (feature.properties() != null) {
            val featureProps = feature.properties()
            featureProps!!.addProperty(PROPERTY_SELECTED, selectedState)
            refreshSource(source, featureCollection)
            }
        }
    /**
     * Adds each bitmap under its key to the current style once the style is available; both
     * callout builders call it on the main thread.
     */
    fun setImageGenResults(imageMap: HashMap<String, Bitmap>) {

        mapboxMap.getStyle { style ->
            imageMap.forEach { (k,v) ->
                style.addImage(k,v)
            }

        }
    }
    /**
     * Once the image is gone, the callout layer has nothing to draw for that name.
     */
    private fun removeImage(imageId: String) {
        mapboxMap.getStyle { style ->
            style.removeStyleImage(imageId)
        }
    }

    // updates the source data on the UI thread
    fun refreshSource(source: GeoJsonSource?, featureCollection: FeatureCollection?) {
        // With a null source or collection, e.g. before any style has loaded, nothing is posted.
        if (source != null && featureCollection != null) {
            runOnUiThread { source.featureCollection(featureCollection) }
        }
    }

    /**
     * Wires the map once per activity creation: every change of currentMapStyle loads a new style,
     * and setupMapLayers then rebuilds all sources and layers on it.
     */
    private fun setupMapView() {
        mapView = findViewById(R.id.mapView)
        mapboxMap = mapView.getMapboxMap()
        offlineManager = OfflineManager()
        tileStore = TileStore.create()

        // apply map style from view model
        mapViewModel.currentMapStyle.observe(this) {
            // Each load replaces the whole style, so every source, layer and image is added again
            // through setupMapLayers.
            mapView.mapboxMapDeprecated.loadStyleUri(it) {
                it.setupMapLayers()
            }
        }
        mapView.setMaximumFps(100)

        // Attribution, compass, logo and scale bar are all enabled here with explicit margins and
        // positions.
        mapView.attribution.updateSettings{
            setMarginTop(0f)
            setMarginBottom(0f)
            setMarginLeft(0f)
            setMarginRight(0f)
            setPosition(Gravity.BOTTOM or Gravity.LEFT)
            setEnabled(true)
        }

        mapView.compass.updateSettings {
            setMarginTop(10f)
            setMarginBottom(0f)
            setMarginLeft(10f)
            setMarginRight(0f)
            setPosition(Gravity.TOP or Gravity.RIGHT)
            setEnabled(true)
        }

        mapView.logo.updateSettings {
            setMarginTop(0f)
            setMarginBottom(20f)
            setMarginLeft(20f)
            setMarginRight(0f)
            setPosition(Gravity.BOTTOM or Gravity.START)
            setEnabled(true)
        }

        mapView.scalebar.updateSettings {
            setMarginTop(10f)
            setEnabled(true)
            // isScalebarMetric must already hold a value, or the !! throws during setup.
            setMetricUnits(mapViewModel.isScalebarMetric().value!!)
        }

        // follow the unit preference of the scale bar
        mapViewModel.isScalebarMetric().observe(this) {
            mapView.scalebar.updateSettings {
                setMetricUnits(it)
            }
        }

        mapboxMap.setMinZoom(4.0)
        mapboxMap.setMaxZoom(25.0)

        // add long click listener
        mapboxMap.addOnMapLongClickListener(mapLongClickListener)

        // enable move listener
        mapboxMap.addOnMoveListener(this)

        // enable click listener
        mapboxMap.addOnMapClickListener(mapClickListener)

        if (logFileText!="") {
            tvLogName?.text = logFileText
            tvLogName?.setTextColor(Color.BLACK);
        }

        // Reloads the log from logFilePathUri, which outlives the activity, so a recreated
        // activity redraws the same file.
        logEntries = readLogEntries()
    }

    /**
     * Runs on every style load. Layers added later draw on top of earlier ones; the heat map
     * raster is instead inserted below the bearing line or the location indicator.
     */
    private fun Style.setupMapLayers() {
        // Because this runs on each style load, location setup is repeated after every style
        // change.
        checkLocationPermissionAndEnableLocation()

        // Add LineString to map
        addSource(
            geoJsonSource("bearing-line-source")
        )
        addLayer(
            lineLayer(LINE_LAYER_ID, "bearing-line-source") {
                lineOpacity(0.7)
                lineWidth(2.0)
                lineColor("#80E7FF")
                lineDasharray(listOf(1.0, 4.0))
            }
        )
        // Reuses an existing full360FeatureCollection, so 360 plots survive a style change.
        full360Source = geoJsonSource("full360-log-source") {
            val featureCollection =
                full360FeatureCollection ?: FeatureCollection.fromFeatures(listOf())
            featureCollection(featureCollection)
        }
        addSource(full360Source!!)
        addLayer(
            lineLayer("doa360-layer", "full360-log-source") {
                lineWidth(3.0)
                lineColor(Color.YELLOW)
                // Only the selected log point's 360 plot is drawn on this layer.
                filter(Expression.eq(PropertySelectedEq(this@MainActivity)))

            }
        )
        // Add LineString for the current live DOA to map
        addSource(
            geoJsonSource("live-line-source")
        )
        addLayer(
            lineLayer(LIVE_LINE_LAYER, "live-line-source") {
                lineWidth(4.0)
                lineColor(Color.BLUE)

            }
        )
        addSource(
            geoJsonSource(FULL360_SOURCE_ID)
        )

        addLayer(
            lineLayer(FULL360_LAYER_ID, FULL360_SOURCE_ID) {
                lineWidth(2.0)
                lineColor(Color.BLACK)

            }
        )

        // Seeded from dataPointsFeatureCollection when present, so plotted log points survive a
        // style reload.
        dataPointsSource = geoJsonSource(GEOJSON_SOURCE_ID) {
            val featureCollection =
                dataPointsFeatureCollection ?: FeatureCollection.fromFeatures(listOf())
            featureCollection(featureCollection)
        }
        addSource(dataPointsSource!!)
        // Marker circles take radius 8 and the colour in each feature's heatColor property.
        addLayer(
            circleLayer(MARKER_LAYER_ID, GEOJSON_SOURCE_ID, CircleHeatLayerStyle)
        )
        addLayer(
            symbolLayer(CALLOUT_LAYER_ID, GEOJSON_SOURCE_ID) {
                // "{name}" substitutes each feature's name property as the icon id, so a callout
                // appears only once a bitmap with that id has been added to the style.
                iconImage("{name}")
                iconAnchor(IconAnchor.BOTTOM)
                iconAllowOverlap(true)
                iconOffset(listOf(-2.0, -28.0))
                // Callouts are drawn only for selected features.
                filter(Expression.eq(PropertySelectedEq(this@MainActivity)))
            }
        )

        // Add circle location accuracy layer to map
        addSource(
            geoJsonSource("circle-loc-source")
        )

        addLayer(
            lineLayer("circle-loc-layer", "circle-loc-source") {
                lineWidth(2.0)
                lineDasharray(listOf(3.0, 4.0))
                lineColor(Color.YELLOW)

            }
        )
        // Seeded from the last towerFeatureCollection; plotTowers later replaces its data from the
        // database.
        towerSource = geoJsonSource("tower-source") {
            val featureCollection =
                towerFeatureCollection ?: FeatureCollection.fromFeatures(listOf())
            featureCollection(featureCollection)
        }
        addSource(towerSource!!)
        // Clustering is on, so nearby search results are merged into cluster features.
        addSource(
            geoJsonSource("search-results-source") {
                cluster(true)
            })
        // One marker bitmap serves both the search results layer and the tower layer.
        addImage(
            MARKER_IMAGE_ID,
            BitmapFactory.decodeResource(this@MainActivity.resources, R.drawable.red_marker)
        )

        addLayer(
            symbolLayer("search-results-layer", "search-results-source") {
                iconImage(MARKER_IMAGE_ID)
                iconAllowOverlap(true)
                iconSize(0.55)
                iconAnchor(IconAnchor.BOTTOM)
                iconRotationAlignment(IconRotationAlignment.MAP)
                textField(Expression.get("title"))
                textRotationAlignment(TextRotationAlignment.MAP)
                textAnchor(TextAnchor.TOP)
                textSize(17.0)
                textColor("#00574B")
            }
        )
        addLayer(
            symbolLayer("tower-layer", "tower-source") {
                iconImage(MARKER_IMAGE_ID)
                iconAllowOverlap(true)
                iconOffset(listOf(0.0, -8.0))
                iconSize(0.5)
            }
        )

        addLayer(
            symbolLayer("tower-callout-layer", "tower-source") {
                iconImage("{name}")
                iconAnchor(IconAnchor.BOTTOM)
                iconAllowOverlap(true)
                iconOffset(listOf(-2.0, -28.0))
                filter(Expression.eq(PropertySelectedEq(this@MainActivity)))
            }
        )
        // Created with an empty builder; the raster layer below draws whatever image and corners
        // this source is later given.
        addSource(
            imageSource("heatmap-image-source-id") {
            })
        val heatMapLayer = rasterLayer("raster-layer-id", "heatmap-image-source-id") {
            rasterOpacity(heatMapOpacity / 100.0)
        }
        // Keep the heat map below the bearing line or the location puck when either is present
        if (styleLayerExists(LINE_LAYER_ID) || styleLayerExists("mapbox-location-indicator-layer")) {
            // first picks whichever of the two layers comes earlier in the style's layer list, so
            // the heat map lands below the lower of them.
            addLayerBelow(
                heatMapLayer,
                styleLayers.first { it.id == LINE_LAYER_ID || it.id == "mapbox-location-indicator-layer" }.id
            )
        } else {
            addLayer(heatMapLayer)
        }

        // The checkbox states saved in onPause decide whether logs and the estimate, and
        // separately the towers, are redrawn after the style loads.
        val isLogSaved = sharedPref.getBoolean("savedLogState", false)
        val isTowerSaved = sharedPref.getBoolean("savedTowerState", false)
        val isEstimateSaved = sharedPref.getBoolean("savedEstimateState", false)
        if (isLogSaved || isEstimateSaved) {
            showLogsReload()
        }
        if (isTowerSaved) {
            plotTowers()
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or returns -1 when the theme does
     * not define it.
     */
    fun getActionBarSize(context: Context): Int {
        val typedValue = TypedValue()
        return if (context.theme.resolveAttribute(
                android.R.attr.actionBarSize,
                typedValue,
                true
            )
        ) TypedValue.complexToDimensionPixelSize(
            typedValue.data,
            context.resources.displayMetrics
        ) else -1
    }

    /**
     * Either fine or coarse permission is enough to go on; when neither is held, only fine
     * location is requested through the launcher.
     */
    private fun checkLocationPermissionAndEnableLocation() {
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
                enableLocation()
                requestNotificationsPermission()
            }

            else -> requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Can run many times: from onResume, permission grants and each style load.
     */
    @SuppressLint("MissingPermission")
    private fun enableLocation() {
        locationComponentPlugin = mapView.location.apply {
            updateSettings {
                enabled = true
                pulsingEnabled = true
                pulsingColor = Color.TRANSPARENT
                puckBearingEnabled = true
            }
        }
        // Removing before adding keeps the bearing listener registered at most once, however often
        // this runs.
        locationComponentPlugin.removeOnIndicatorBearingChangedListener(
            onIndicatorBearingChangedListener
        )
        locationComponentPlugin.addOnIndicatorBearingChangedListener(
            onIndicatorBearingChangedListener
        )

        // Each location update refreshes the speedometer text.
        mapViewModel.currentLocation.observe(this) {
            handleSpeed(it.speed)

        }

        recenterMap()
    }

    // Moves the map camera to the heat map, the Kraken, the manual position or a searched
    // place, and chooses the location puck and its bearing for the active heading sensor.
    private fun followUserLocationNorth() {
        // Follows the puck with north up, at the saved zoom if there is one and the current zoom
        // otherwise; the transition is immediate, with no animation.
        val savedCameraZoom = mapViewModel.savedCameraZoom
        val viewport = mapView.viewport
        val followPuckViewportState = this.followPuckViewportState.apply {
            options = options.toBuilder().zoom(savedCameraZoom.value ?: mapboxMap.cameraState.zoom).bearing(
                FollowPuckViewportStateBearing.Constant(0.0)
            ).build()
        }
        viewport.transitionTo(followPuckViewportState, viewport.makeImmediateViewportTransition())
    }

    /**
     * Needs a non-empty logEntries; it flies to the middle entry, e.g. index 2 of 5, at the saved
     * or current zoom.
     */
    @SuppressLint("MissingPermission")
    private fun flyToHeatMapCenter() {
        val savedCameraZoom = mapViewModel.savedCameraZoom

        val point = Point.fromLngLat(
            logEntries[logEntries.size / 2].longitude, logEntries[logEntries.size / 2].latitude
        )

        // Idling the viewport stops any follow-puck state from moving the camera during the
        // flight; each fly-to helper does this first.
        mapView.viewport.idle()

        mapboxMap.flyTo(
            CameraOptions.Builder().center(point).zoom(
                savedCameraZoom.value ?: mapboxMap.cameraState.zoom
            ).build(),
            MapAnimationOptions.Builder().duration(MAP_ANIMATION_DURATION).build()
        )
    }

    @SuppressLint("MissingPermission")
    private fun flyToKrakenCenter() {
        val savedCameraZoom = mapViewModel.savedCameraZoom

        mapView.viewport.idle()

        // Without a known position it flies to longitude 0, latitude 0 in 200 ms, at the saved
        // zoom or zoom 1.
        if (krakenLng != null && krakenLat != null) {
            mapboxMap.flyTo(
                CameraOptions.Builder().center(Point.fromLngLat(krakenLng!!, krakenLat!!))
                    .bearing(manualBearing.toDouble())
                    .zoom(savedCameraZoom.value ?: mapboxMap.cameraState.zoom).build(),
                MapAnimationOptions.Builder().duration(MAP_ANIMATION_DURATION).build()
            )
        } else {
            mapboxMap.flyTo(
                CameraOptions.Builder().center(Point.fromLngLat(0.0, 0.0))
                    .zoom(savedCameraZoom.value ?: 1.0).build(),
                MapAnimationOptions.Builder().duration(200L).build()
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun flyToManual() {
        val savedCameraZoom = mapViewModel.savedCameraZoom

        mapView.viewport.idle()

        // The camera bearing is the manual bearing, so the top of the screen faces that direction.
        mapboxMap.flyTo(
            CameraOptions.Builder().center(Point.fromLngLat(manualLng.toDouble(), manualLat.toDouble()))
                .bearing(manualBearing.toDouble())
                .zoom(savedCameraZoom.value ?: mapboxMap.cameraState.zoom).build(),
            MapAnimationOptions.Builder().duration(MAP_ANIMATION_DURATION).build()
        )
    }

    /**
     * Searched places are shown at zoom 12 with north up, in 500 ms.
     */
    @SuppressLint("MissingPermission")
    private fun flyToSearchedLocation(place: Point) {
        mapView.viewport.idle()

        mapboxMap.flyTo(
            CameraOptions.Builder().zoom(12.0).center(place).bearing(0.0).build(),
            MapAnimationOptions.Builder().duration(500L).build()
        )
    }

    /**
     * Priority order: a pending searched location wins and is consumed, then the log's middle
     * entry, then the position that belongs to the active heading sensor.
     */
    private fun flyToCenterUseCase() {
        mapViewModel.locationSearched.value?.run {
            flyToSearchedLocation(this)
            // Clearing it makes later recentres fall through to the other targets.
            mapViewModel.onLocationSearched(null)
        } ?: run() {
            if (logEntries.size > 0) {
                flyToHeatMapCenter()
            } else {
                when (headingSensor) {
                    HeadingSensor.GPS -> {
                        followUserLocationNorth()
                    }
                    HeadingSensor.COMPASS -> {
                        followUserLocationNorth()
                    }
                    HeadingSensor.KRAKEN -> {
                        flyToKrakenCenter()
                    }
                    HeadingSensor.MANUAL -> {
                        flyToManual()
                    }
                }
            }
        }
    }

    /**
     * Needs locationComponentPlugin, which only enableLocation assigns; it chooses the puck for
     * the heading sensor before moving the camera.
     */
    private fun recenterMap() {
        locationComponentPlugin.apply {
            showAccuracyRing = false
            puckBearingEnabled = true
        }
        when (headingSensor) {
            HeadingSensor.GPS -> {
                locationComponentPlugin.apply {
                    // GPS and KRAKEN turn the puck by course of travel and COMPASS by device
                    // heading; only COMPASS shows an accuracy ring.
                    puckBearing = PuckBearing.COURSE
                    locationPuck = gpsUserLocationPuck
                }
            }
            HeadingSensor.COMPASS -> {
                locationComponentPlugin.apply {
                    puckBearing = PuckBearing.HEADING
                    locationPuck = compassUserLocationPuck
                    showAccuracyRing = true
                    accuracyRingColor = getColor(R.color.userLocationAccuracyRingColor)
                    accuracyRingBorderColor = getColor(R.color.userLocationAccuracyRingColor)
                }
            }
            HeadingSensor.KRAKEN -> {
                locationComponentPlugin.apply {
                    puckBearing = PuckBearing.COURSE
                    locationPuck = krakenUserLocationPuck
                }
            }
            else -> {
                // MANUAL, the only remaining sensor, shows the same puck as KRAKEN but with no
                // bearing at all.
                locationComponentPlugin.apply {
                    puckBearingEnabled = false
                    showAccuracyRing = false
                    locationPuck = krakenUserLocationPuck
                }
            }
        }
        flyToCenterUseCase()
    }

    private fun setupUI() {
        // Setup toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        // The action bar exists once setSupportActionBar has run; its title is cleared.
        supportActionBar!!.title = null
        // Setup floating action buttons
        setupEdgeToEdgeIfNeeded()
        fabClearAll = findViewById(R.id.fab_clearAll)
        // Clears the navigation destination, the estimate, the chosen log file and all loaded log
        // data, then redraws so old lines vanish; the log file on disk is not touched.
        fabClearAll!!.setOnClickListener {
            mapViewModel.setNavigationDestinationPoint(null)
            mapViewModel.setEstimatedLocation(null)
            // Back to the "null" sentinel, so log writes stop and a later read returns no entries.
            logFilePathUri = Uri.parse("null") // Reset the URI
            
            // Update UI text
            tvLogName?.text = "WARNING: No Log File Set"
            tvLogName?.textSize = 12f
            tvLogName?.setTypeface(null, Typeface.BOLD)
            tvLogName?.setTextColor(Color.RED)
            logFileText = ""
            
            logEntries.clear()
            freqsFound.clear()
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
        // The suggested file name is the current local time in yyMMdd-HHmmss form plus .csv; API
        // 26 and up use java.time, older versions SimpleDateFormat with the same pattern.
        fabSaveLog!!.setOnClickListener {
            var fileName = ""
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
            // While idle the camera animates directly; while a viewport state is active, the new
            // zoom goes into the follow-puck state's options and that state is re-entered
            // immediately.
            val viewportStatus = mapView.viewport.status
            // One zoom level per press, e.g. 12.4 becomes 11.4.
            val zoomValue = mapboxMap.cameraState.zoom - 1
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
                // Unlike zoom out, the idle branch also pins the current centre.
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
        // The context menu is registered on the map view and opened by the multi-VFO button;
        // onCreateContextMenu fills it with the known frequencies.
        registerForContextMenu(mapView)
        fabMultiVFO!!.setOnClickListener {
            openContextMenu(mapView)
        }
        // Update Button
        fabUpdate = findViewById(R.id.fab_update)
        fabUpdate!!.setOnClickListener {
            // Only flips the requested state; the doaStarted observer does the start or stop work.
            // doaStarted must already hold a value or the !! throws.
            mapViewModel.enableDOA(!mapViewModel.doaStarted.value!!)
        }
        // Navigation Button
        fabNavigation = findViewById(R.id.fab_navigation)
        fabNavigation!!.setOnClickListener {
            // With navigation off, the estimated DOA location becomes the destination; without an
            // estimate, only a toast is shown.
            val isNavigationOn = mapViewModel.navigationStarted.value!!
            if (isNavigationOn) {
                hideNavigation()
            } else {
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
            val displayText = logFileText.ifEmpty { "WARNING: No Log File Set" }
            view.text = displayText
        }
        tvLogName?.textSize = 12f
        tvLogName?.setTypeface(null, Typeface.BOLD)
        tvLogName?.setTextColor(if (logFileText.isEmpty()) Color.RED else Color.BLACK)

        speedoText = findViewById(R.id.speedoView)
        confidenceTextDebug!!.visibility = View.INVISIBLE
        speedoText!!.visibility = View.VISIBLE

        // The span starts at index 5, the length of "00.0 ", so only the unit name is drawn at
        // half size.
        val speedoUnitsText = "00.0 ${mapViewModel.measurementUnit.value!!.measureName}"
        val text = SpannableString(speedoUnitsText)
        text.setSpan(RelativeSizeSpan(0.5f), 5, speedoUnitsText.length, 0)
        speedoText!!.text = text
        confidenceProgressBar = findViewById(R.id.confidenceProgress)
        confidenceProgressBar!!.progress = 0

    }

    /**
     * Apply status bar insets padding only for Android 15+ (API 35+).
     */
    private fun setupEdgeToEdgeIfNeeded() {
        // On API 35 and up the app bar is padded by the status bar's inset height, and the insets
        // are passed on unchanged.
        if (Build.VERSION.SDK_INT >= 35) {
            val appBarLayout = findViewById<AppBarLayout>(R.id.appBarLayout)
            appBarLayout.setOnApplyWindowInsetsListener { v, insets ->
                val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                v.setPadding(0, statusInsets.top, 0, 0)
                insets
            }
        }
    }

    /**
     * Only API 33 and up use the runtime POST_NOTIFICATIONS request, and it is skipped when
     * notifications are already enabled.
     */
    private fun requestNotificationsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val ok = NotificationManagerCompat.from(this).areNotificationsEnabled()
            if (!ok) notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Marks navigation as started, shows the container with a NavigationFragment for the
     * destination, tints the button, and hides the load, save and clear buttons while navigation
     * runs.
     */
    private fun showNavigation(desPos: Point) {
        mapViewModel.navigationStarted()
        this@MainActivity.fragmentContainer.visibility = View.VISIBLE
        fabNavigation?.let {
            it.setImageDrawable(resources.getDrawable(R.drawable.ic_navigation_white_24dp))
            it.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#77E03A"))
        }
        fabLoadLog?.hide()
        fabSaveLog?.hide()
        fabClearAll?.hide()
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.navigation_fragment, NavigationFragment.newInstance(desPos))
            commit()
        }
    }

    /**
     * The reverse of showNavigation: the empty fragment replaces the navigation one and the hidden
     * buttons return with black tints; emptyFragment must have been created by setupPref.
     */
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
            replace(R.id.navigation_fragment, emptyFragment!!)
            commit()
        }
    }

    /**
     * Any MIME type can be picked; the chosen document comes back through onActivityResult as
     * PICK_CSV_FILE.
     */
    private fun openFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        startActivityForResult(intent, PICK_CSV_FILE)// Done in onActivityResult
    }

    /**
     * Suggests the given name with a CSV MIME type; the created document comes back through
     * onActivityResult as CREATE_FILE.
     */
    private fun createFile(fileName: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "text/csv"
        intent.putExtra(Intent.EXTRA_TITLE, fileName)
        startActivityForResult(intent, CREATE_FILE)// Done in onActivityResult
    }

    /**
     * The listener is detached only if enableLocation ever ran; enableLocation adds it again on
     * the next resume when permission is held.
     */
    override fun onStop() {
        if (::locationComponentPlugin.isInitialized) {
            locationComponentPlugin.removeOnIndicatorBearingChangedListener(onIndicatorBearingChangedListener)
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Any running tile download is cancelled, the map listeners are removed and the tone's
        // audio track is freed before the activity is torn down.
        tileDownloadingCancelable?.cancel()
        tileDownloadingCancelable = null

        mapboxMap.removeOnMapClickListener(mapClickListener)
        mapboxMap.removeOnMapLongClickListener(mapLongClickListener)
        mapboxMap.removeOnMoveListener(this)
        toneGenerator.release()
        super.onDestroy()
    }

    fun writeCurrentDataToLogFile(logEntries_onerun: ArrayList<LogEntry>) {
        // Appends every entry of the current run to the log file, one entry per line.
        if (logEntries_onerun.isNotEmpty()) {
            val all_data_aggregated = StringBuilder()
            for (item in logEntries_onerun) {
                all_data_aggregated.append(item.toString()).append("\n")
            }

            // Nothing is written while the URI is the "null" sentinel; mode "wa" adds to the end
            // of the file instead of truncating it, and a null descriptor is skipped.
            if (logFilePathUri.toString() != "null") {
                contentResolver.openFileDescriptor(logFilePathUri, "wa")
                    .use { pfd ->
                        pfd?.let {
                            FileWriter(pfd.fileDescriptor).use { fileWriter ->
                                fileWriter.write(all_data_aggregated.toString())
                            }
                        }
                    }
            }
        }

    }

    /**
     * Called with each new vehicle position. The computed bearing is only used under AUTO_ZOOM;
     * under FREE zoom the follow-puck state sets the bearing, and camera mode FREE leaves the
     * camera alone.
     */
    fun cameraUpdate(myTravelBearing: Float, vehicleLocation: Point) {

        val bearing: Double = when (cameraZoomSetting) {

            CameraZoomSetting.AUTO_ZOOM -> {
                when (cameraMode) {
                    CameraMode.ALWAYS_NORTH -> 0.0
                    // The puck's own bearing is preferred; the passed travel bearing is used until
                    // the puck has reported one.
                    CameraMode.TRAVEL_DIRECTION -> (currentPuckBearing ?: myTravelBearing).toDouble()
                    CameraMode.FREE -> mapboxMap.cameraState.bearing
                }
            }

            CameraZoomSetting.FREE -> 0.0
        }


        when (cameraZoomSetting) {
            CameraZoomSetting.AUTO_ZOOM -> {
                val estimatedLocation = mapViewModel.estimatedDOALocation.value

                val list = if (estimatedLocation != null) listOf(vehicleLocation, estimatedLocation) else listOf(vehicleLocation)

                // Auto zoom needs both the vehicle and an estimated point, with containsNan
                // finding no NaN; with only the vehicle the camera is not moved.
                if (list.containsNan().not() && list.size > 1) {
                    val cameraPosition =
                        mapboxMap.cameraForCoordinates(list, getAutoZoomPadding(), bearing)

                    // Zoom is capped at 14.5
                    val tweakedCameraPosition = cameraPosition.zoom?.let {
                        // A fit computed at zoom 16.2 is flown to at 14.5 instead, keeping the
                        // same centre, bearing and pitch.
                        CameraOptions.Builder()
                            .center(cameraPosition.center)
                            .zoom(if (it > 14.5) 14.5 else cameraPosition.zoom)
                            .bearing(cameraPosition.bearing)
                            .pitch(cameraPosition.pitch)
                            .build()
                    }!!

                    // Idling the viewport first keeps puck following from overriding this 400 ms
                    // flight.
                    mapView.viewport.idle()
                    mapboxMap.flyTo(
                        tweakedCameraPosition, MapAnimationOptions.Builder()
                            .duration(400)
                            .build()
                    )
                }

            }

            CameraZoomSetting.FREE -> {
                // With camera mode FREE nothing happens here, leaving the camera where the user
                // put it.
                if (cameraMode != CameraMode.FREE) {
                    val savedCameraZoom = mapViewModel.savedCameraZoom.value
                    val currentCameraZoom = mapboxMap.cameraState.zoom

                    val followPuckViewportStateBearing = when (cameraMode) {
                        CameraMode.ALWAYS_NORTH -> FollowPuckViewportStateBearing.Constant(0.0)
                        CameraMode.TRAVEL_DIRECTION -> FollowPuckViewportStateBearing.SyncWithLocationPuck
                        CameraMode.FREE -> null
                    }

                    val viewport = mapView.viewport

                    followPuckViewportState.options = followPuckViewportState.options.toBuilder()
                        .zoom(savedCameraZoom ?: currentCameraZoom)
                        .bearing(followPuckViewportStateBearing)
                        .build()
                    viewport.transitionTo(
                        followPuckViewportState, viewport.makeImmediateViewportTransition()
                    )
                }
            }
        }
    }

    /**
     * Example on a 1080 by 2000 pixel screen with navigation off: bottom 200 + 10 = 210, left 108
     * + 180 = 288, top 200 plus 56dp in pixels plus 10, right 108 plus 16dp in pixels plus 180.
     */
    private fun getAutoZoomPadding(): EdgeInsets {
        val displayWidth = resources.displayMetrics.widthPixels
        val displayHeight = resources.displayMetrics.heightPixels

        val isNavigationStarted = mapViewModel.navigationStarted.value!!
        // While navigation is on, half the screen height is the base, e.g. 1000 instead of 2000,
        // which gives bottom padding 110.
        val bottom = if (isNavigationStarted) displayHeight / 2 else displayHeight

        return EdgeInsets(
            /* top = */ (bottom * 0.10).toInt() + TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 56f, resources.displayMetrics
            ).toInt() + 10.0,
            /* left = */ (displayWidth * 0.10).toInt() + 180.0,
            /* bottom = */ (bottom * 0.10).toInt() + 10.0,
            /* right = */ (displayWidth * 0.10).toInt() + TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics
            ).toInt() + 180.0
        )
    }


    /**
     * Appends a red straight line from the vehicle, myLength kilometres along the travel bearing,
     * e.g. 10 km at bearing 90 ends about 10 km due east.
     */
    fun addVehicleHeadingLine(
        vehicleLocation: Point, myTravelBearing: Float, myLines: ArrayList<Feature>
    ) {

        val distanceInKilometres: Double = myLength.toDouble()

        val headingEndPoint =
            TurfMeasurement.destination(vehicleLocation, distanceInKilometres, myTravelBearing.toDouble(), "kilometers")

        val linePoints: ArrayList<Point> = ArrayList()
        linePoints.add(vehicleLocation)
        linePoints.add(Point.fromLngLat(headingEndPoint.longitude(), headingEndPoint.latitude()))

        val lineFeature: Feature = Feature.fromGeometry(LineString.fromLngLats(linePoints))
        lineFeature.addStringProperty("lineColor", redColorString)
        myLines.add(lineFeature)
    }

    /**
     * Like the heading line but teal and along the averaged bearing; it also sets drvDistantPoint
     * 5 km along that bearing and returns the line's far end.
     */
    fun addAveragedLine(
        vehicleLocation: Point, averagedBearing: Float, myLines: ArrayList<Feature>
    ): Point {
        val distanceInKilometres: Double = myLength.toDouble()

        val lineEndPoint =
            TurfMeasurement.destination(vehicleLocation, distanceInKilometres, averagedBearing.toDouble(), "kilometers")
        val linePoints: ArrayList<Point> = ArrayList()
        linePoints.add(vehicleLocation)
        linePoints.add(Point.fromLngLat(lineEndPoint.longitude(), lineEndPoint.latitude()))

        val lineFeature: Feature = Feature.fromGeometry(LineString.fromLngLats(linePoints))
        lineFeature.addStringProperty("lineColor", tealColorString)
        myLines.add(lineFeature)

        val intermediateDistanceForCircle = 5.0 // km
        val intermediatePoint = TurfMeasurement.destination(vehicleLocation, intermediateDistanceForCircle, averagedBearing.toDouble(), "kilometers")
        drvDistantPoint = Point.fromLngLat(intermediatePoint.longitude(), intermediatePoint.latitude())


        return lineEndPoint
    }

    /**
     * Aims a blue line at the heat-map grid centroid when one exists, else along the averaged
     * bearing; the line is always myLength long, whatever the centroid's distance, and its far end
     * is returned.
     */
    fun addLineToGridCenter(
        vehicleLocation: Point, averagedBearing: Float, myLines: ArrayList<Feature>
    ): Point {


        val distanceInKilometres: Double = myLength.toDouble()
        val bearingtogridcentroid : Double =

            heatMap.getGridCentroid()?.let { TurfMeasurement.bearing(vehicleLocation, Point.fromLngLat(it.longitude(),it.latitude())) } ?: run {
                averagedBearing.toDouble()
            }

        val lineEndPoint =
            TurfMeasurement.destination(vehicleLocation, distanceInKilometres, bearingtogridcentroid, "kilometers")

        val linePoints: ArrayList<Point> = ArrayList()
        linePoints.add(vehicleLocation)
        linePoints.add(Point.fromLngLat(lineEndPoint.longitude(), lineEndPoint.latitude()))
        val lineFeature: Feature = Feature.fromGeometry(LineString.fromLngLats(linePoints))
        lineFeature.addStringProperty("lineColor", blueColorString)
        myLines.add(lineFeature)


        return lineEndPoint
    }

    /**
     * Turns the DOA array into one polygon ring around the vehicle, with one vertex per array
     * value at a distance proportional to that value.
     */
    fun createFullDOAPlot(
        doaArray: FloatArray, vehicleLocation: Point, myTravelBearing: Float
    ): Feature {
        // Angles step down one degree per value from 360, offset by the travel bearing: value 0
        // lies at 360 + bearing, value 1 at 359 + bearing, so the ring runs anticlockwise.
        var cursor = 360

        // An empty array makes maxOrNull return null and the !! throws; an all-zero array gives an
        // infinite scalar and NaN distances.
        val maxdoaval = doaArray.maxOrNull()!!

        // The largest value maps to 2^(14 - zoom) times cos(latitude) km, e.g. 1 km at zoom 14 on
        // the equator and 0.5 km at zoom 15, so the plot keeps a similar on-screen size as zoom
        // and latitude change.
        val scalar = 1 / (maxdoaval * 1.0) * 2.0.pow(14 - mapboxMap.cameraState.zoom) * cos(vehicleLocation.latitude() * PI/180)

        val polygonPointList: ArrayList<Point> = ArrayList<Point>()
        val polygonPointListList: ArrayList<List<Point>> = ArrayList<List<Point>>()

        for (item in doaArray) {
            val point = TurfMeasurement.destination(
                vehicleLocation, item * scalar, cursor-- + myTravelBearing.toDouble(), "kilometers"
            )
            polygonPointList.add(point)
        }
        polygonPointListList.add(polygonPointList)
        val resultPolyFeature: Feature =
            Feature.fromGeometry(Polygon.fromLngLats(polygonPointListList))

        return resultPolyFeature
    }

    /**
     * Does nothing unless upload is enabled and timeElapsed is above 1000; the request runs on the
     * IO dispatcher, and any failure only shows a toast on the main thread.
     */
    suspend fun rdfMapperUpload(
        timeStamp: Long, vehicleLocation: Point, doa_distantPoint_GridEstimate: Point
    ) {
        if (isRDFMapperUploadEnabled) {
            if (timeElapsed > 1000) {
                withContext(Dispatchers.IO) {
                    try {
                        // The timestamp is cut to its first 10 digits, e.g. 12345678901234 becomes
                        // 1234567890, and coordinates go through round with 6 decimals; a
                        // timestamp shorter than 10 digits throws in subSequence and ends in the
                        // toast.
                        sendPostRequest(
                            RDF_Mapper_serverEndpoint,
                            RDF_Mapper_serverName,
                            timeStamp.toString().subSequence(0, 10).toString(),
                            round(vehicleLocation.latitude(), 6).toString(),
                            round(vehicleLocation.longitude(), 6).toString(),
                            round(doa_distantPoint_GridEstimate.latitude(), 6).toString(),
                            round(doa_distantPoint_GridEstimate.longitude(), 6).toString()
                        )

                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            showRdfMapperUploadFailedToast()
                        }
                    }
                }
            }
        }
    }


    /**
     * Speed arrives in metres per second: times 3.6 for metric, 2.23694 otherwise, so 10 m/s shows
     * as "36.0 " plus the unit name, which the span halves in size.
     */
    private fun handleSpeed(vehicleSpeed: Float) {
        val units = mapViewModel.measurementUnit.value!!
        val newVehicleSpeed = vehicleSpeed * if (units == MetricsUnit.Metric) 3.6F else 2.23694F
        val additionalSpace = " "
        val primarySpeedText = String.format("%.1f", newVehicleSpeed) + additionalSpace
        val text = primarySpeedText + units.measureName
        val sb = SpannableString(text)
        sb.setSpan(RelativeSizeSpan(0.5f), primarySpeedText.length, text.length, 0)
        speedoText!!.text = sb
    }

    // Updates the DOA button colour and tells whether DOA data should be handled
    fun shouldHandleDoa(vehicleSpeed: Float): Boolean {
        // A null doaStarted counts as started; only an explicit false returns false. The tint is
        // only rewritten when the colour state actually changes.
        return if (mapViewModel.doaStarted.value != false) {
            if (isVehicleMoving(vehicleSpeed)) {
                if (mapViewModel.doaButtonColorState.value != DoaButtonColorState.GREEN) {
                    mapViewModel.setDoaButtonColorState(DoaButtonColorState.GREEN)
                    fabUpdate!!.backgroundTintList =
                        ColorStateList.valueOf(Color.parseColor("#77E03A"))
                }
                true
            } else {
                // When stationary, only logging mode index 2 keeps handling data with a green
                // button; any other mode pauses with an orange button and returns false.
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

    /**
     * True only while DOA is not explicitly off and the logging mode is index 2.
     */
    private fun shouldLogWithoutHeadingUpdate(): Boolean {
        return if (mapViewModel.doaStarted.value != false) {
            loggingMode == loggingModes[2]
        } else false
    }

    /**
     * Passes the current zoom, truncated to an Int, to the dialog as curr_zoom.
     */
    private fun showDownloadingDetailsDialog() {
        val fragment = DownloadingDetailsDialogFragment(this)
        val bundle = Bundle()
        bundle.putInt("curr_zoom", mapboxMap.cameraState.zoom.toInt())
        fragment.arguments = bundle
        fragment.show(supportFragmentManager, "DownloadDetailsDialog")
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    /**
     * Keeps entries whose frequency equals freq_filter exactly and whose confidence and power
     * reach the thresholds; with the filter at -1, only entries stored with frequency -1 match.
     */
    fun filterLogs(resLogEntry: ArrayList<LogEntry>): List<LogEntry> {
        return resLogEntry.filter { it.freq == freq_filter && it.conf >= myconf && it.pwr >= mypwr }
    }

    /**
     * Synchronized on the activity, so calls from the main thread and from Default-dispatcher
     * coroutines never overlap. The menu checkbox decides once the menu exists; before that the
     * saved preference does.
     */
    @Synchronized
    fun drawLogLines() {
        if (showLogMenuItem != null) {
            checkLogLines(showLogMenuItem!!.isChecked)
        } else {
            checkLogLines(sharedPref.getBoolean("savedLogState", false))
        }
    }

    @Synchronized
    private fun checkLogLines(check: Boolean) {
        // A new PolyLineTask is created, reset and run for every redraw; only the layer visibility
        // change is posted to the UI thread.
        if (check) {
            polyLineTask = null
            polyLineTask = PolyLineTask(this)
            polyLineTask?.resetPolyLineTask()
            polyLineTask?.run()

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

    /**
     * Shows the estimate layers by default until the options menu exists.
     */
    suspend fun drawHeatMap() {
        if (showEstimateItem == null) {
            checkCircleLocationLayer(true)
        } else {
            checkCircleLocationLayer(showEstimateItem!!.isChecked)
        }
    }

    private suspend fun checkCircleLocationLayer(check: Boolean) {
        if (check) {
            // heatMap.run executes on the caller's dispatcher; only the layer visibility switch
            // moves to the main thread.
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

    /**
     * Each frequency's Hz value, cast to Int, doubles as the item id, and its title is in MHz; the
     * active filter's title is drawn red.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu?.setHeaderTitle("Select Frequency")

        var freq: String

        // -1 is always offered and listed as Single VFO.
        if (!freqsFound.contains(-1.toLong())) {
            freqsFound.add(-1L)
        }

        for (i in freqsFound.indices) {
            // Hz divided by 10^6, e.g. 145500000 is shown as 145.5 MHz.
            freq = "${freqsFound[i] / 10.0.pow(6.0)} MHz"
            if (freqsFound[i] == -1.toLong()) {
                freq = "Single VFO"
            }
            menu?.add(0, freqsFound[i].toInt(), i, freq)

            if (freqsFound[i] == freq_filter) {
                // getItem(i) finds the right item because items are added in list order with order
                // i.
                val item = menu?.getItem(i)
                val s = SpannableString(freq)
                s.setSpan(ForegroundColorSpan(Color.RED), 0, s.length, 0)
                if (item != null) {
                    item.title = s
                }
            }
        }
    }

    /**
     * Maps the chosen item id back to a frequency, sets it as the filter, then resets the averager
     * and heat map and redraws on the Default dispatcher.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {

        for (i in freqsFound.indices) {

            if (item.itemId == freqsFound[i].toInt())
            {
                var selectedFreq :Long  = -1

                // For Single VFO the filter takes the second entry when -1 is listed first and
                // another follows, otherwise the first entry, e.g. [145500000, -1] gives
                // 145500000; only a list holding just -1 gives -1.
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

                lifecycleScope.launch(Dispatchers.Default) {
                    mapViewModel.resetAverager()
                    heatMap.resetHeatMap()
                    drawHeatMap()
                    drawLogLines()

                    // While navigation runs, navigationStarted is signalled again on the main
                    // thread after the redraw.
                    if (mapViewModel.navigationStarted.value!!)
                    {
                        withContext(Dispatchers.Main)
                        {
                            mapViewModel.navigationStarted()
                        }
                    }
                }
                return true
            }
        }

        return super.onContextItemSelected(item)
    }

    /**
     * Log lines follow the saved state, but towers and the estimate are switched on each time the
     * menu is built.
     */
    override fun onCreateOptionsMenu(
        menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_main, menu)

        // Store the reference to the menu options
        this.menu = menu

        showLogMenuItem = menu.findItem(R.id.action_show_lines)
        showTowersItem  = menu.findItem(R.id.action_show_towers)
        showEstimateItem = menu.findItem(R.id.action_show_estimate)

        showEstimateModeMenuItem = menu.findItem(R.id.action_estimate_mode)

        showLogMenuItem?.isChecked = sharedPref.getBoolean("savedLogState", false)

        showTowersItem?.isChecked = true

        showEstimateItem?.isChecked = true

        return true
    }

    private var showEstimateModeMenuItem: MenuItem? = null

    /**
     * Needs showEstimateModeMenuItem, set in onCreateOptionsMenu, or the !! throws; each press
     * advances one state and updates the item title to match.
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

    /**
     * Branches without their own return act and then return the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.action_settings -> {
                // The grid is reset before settings open; setupPref resets it again on the
                // following resume.
                heatMap.gridReset()
                startActivity(Intent(this, SettingsActivity::class.java))
                return true
            }

            R.id.action_delete_offline_maps -> showDeleteDialog(1)
            R.id.action_server_settings -> {
                startActivity(Intent(this, WebViewActivity::class.java))
                return true
            }
            R.id.action_show_lines -> {
                // Options menu items do not toggle their own check mark, so the state is flipped
                // here before redrawing.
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

        return super.onOptionsItemSelected(item)
    }

    /**
     * The chosen place returns to onActivityResult under REQUEST_CODE_AUTOCOMPLETE.
     */
    private fun showSearch() {
        val intent = Intent(
            this,
            SearchPlacesActivity::class.java
        )
        startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE)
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
        if (item.isChecked) {
            item.isChecked = false
            isMarkerShowing = false
        } else {
            item.isChecked = true
            isMarkerShowing = true
        }

        // plotTowers reads the checkbox to set the layers' visibility, so the toggle must happen
        // first.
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

        // Lists all tile regions and removes each by id; the confirmation toast appears only when
        // at least one region existed, and an empty list gives no feedback.
        tileStore?.let { store ->
            val mainActivity = this // Capture the reference to MainActivity
            store.getAllTileRegions() { result ->
                if (result.isValue) {
                    result.value?.let { allTileRegions ->
                        if (allTileRegions.isNotEmpty()) {
                            allTileRegions.forEach { tileRegion ->
                                mainActivity.tileStore?.removeTileRegion(tileRegion.id)
                            }

                            // Tile store callbacks may arrive off the main thread, so the toasts
                            // are posted to the UI thread.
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

    /**
     * Always resets freq_filter and freqsFound first and refills them from the file; with the
     * "null" URI it returns an empty list. Open or read failures are logged and shown as a toast.
     */
    fun readLogEntries(): ArrayList<LogEntry> {
        val logEntries = arrayListOf<LogEntry>() // Holds all the data points of the CSV file
        freq_filter =  -1L
        freqsFound.clear()

        try {
            if (logFilePathUri.toString() == "null") {
                return ArrayList()
            } else {
                val inputStream = contentResolver.openInputStream(logFilePathUri)
                val reader = BufferedReader(InputStreamReader(inputStream))
                // The whole file is read into memory before sampling.
                val allLines = reader.readLines()

                reader.close()

                val lines = ArrayList<String>()

                if (logPlotSkipStep <= 0) {
                    logPlotSkipStep = 5 //Every 5 lines
                }

                for (i in allLines.indices step logPlotSkipStep) {
                    lines.add(allLines[i])
                }

                // A row that fails to parse stops addLogEntries; the entries read before it are
                // kept and a toast is shown.
                try {
                    addLogEntries(lines, logEntries)
                } catch (e: Exception) {
                    Toast.makeText(this, getString(R.string.unable_to_read_file_exception), Toast.LENGTH_LONG).show()
                }

                // The first frequency found becomes the active filter.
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

    /**
     * Picks the layout by column count: 6 and 8 columns use the short indices, exactly 373 columns
     * the IDX_ layout with a DOA array, and every other count the IDX_..._n layout.
     */
    private fun addLogEntries(lines: ArrayList<String>, logEntries: ArrayList<LogEntry>) {
        for (line in lines) {
            val entries = line.split(",")

            if (entries.isNotEmpty() ) {
                // Six- and eight-column rows carry no frequency or DOA. They get fixed placeholder
                // values, and the placeholder frequency 100 is listed so the filter can select them.
                if (entries.size == 6)
                {
                    logEntries.add(
                        LogEntry(
                            timeStamp = entries[IDX_TIMESTAMP].toLong(),
                            latitude = entries[IDX_LATITUDE].toDouble(),
                            longitude = entries[IDX_LONGITUDE].toDouble(),
                            gpsBearing = entries[IDX_GPS_BEARING].toFloat(),
                            compassBearing = entries[IDX_COMPASS_BEARING].toFloat(),
                            radioBearing = entries[IDX_RADIO_BEARING].toFloat(),
                            conf = 999.0f,
                            pwr = 999.0f,
                            freq = 100,
                            antType = "NOTSPECIFIED",
                            latency = 100,
                            stationBearingMode = "NOTSPECIFIED",
                            stn_id = "NOCALL",
                            doaArray = floatArrayOf()
                        )
                    )
                    if (!freqsFound.contains(100L))
                        freqsFound.add(100L)
                }
                else if (entries.size == 8)
                {
                    logEntries.add(
                        LogEntry(
                            timeStamp = entries[IDX_TIMESTAMP].toLong(),
                            latitude = entries[IDX_LATITUDE].toDouble(),
                            longitude = entries[IDX_LONGITUDE].toDouble(),
                            gpsBearing = entries[IDX_GPS_BEARING].toFloat(),
                            compassBearing = entries[IDX_COMPASS_BEARING].toFloat(),
                            radioBearing = entries[IDX_RADIO_BEARING].toFloat(),
                            conf = entries[IDX_CONF].toFloat(),
                            pwr = entries[IDX_PWR].toFloat(),
                            freq = 100,
                            antType = "NOTSPECIFIED",
                            latency = 100,
                            stationBearingMode = "NOTSPECIFIED",
                            stn_id = "NOCALL",
                            doaArray = floatArrayOf()
                        )
                    )
                    if (!freqsFound.contains(100L))
                        freqsFound.add(100L)
                }
                else if (entries.size == 373)
                {
                    // Reads doaArraySize + 1 values, 360 by default, starting at column
                    // IDX_DOAARRAY.
                    val doaArray = FloatArray(doaArraySize + 1)
                    for (i in 0 until doaArraySize + 1) {
                        doaArray[i] = entries[i + IDX_DOAARRAY].toFloat()
                    }

                    // The frequency is trimmed before parsing so surrounding spaces do not make
                    // toLong throw.
                    val freq = entries[IDX_FREQ].trim().toLong()

                    logEntries.add(
                        LogEntry(
                            timeStamp = entries[IDX_TIMESTAMP].toLong(),
                            latitude = entries[IDX_LATITUDE].toDouble(),
                            longitude = entries[IDX_LONGITUDE].toDouble(),
                            gpsBearing = entries[IDX_GPS_BEARING].toFloat(),
                            compassBearing = entries[IDX_COMPASS_BEARING].toFloat(),
                            radioBearing = entries[IDX_RADIO_BEARING].toFloat(),
                            conf = entries[IDX_CONF].toFloat(),
                            pwr = entries[IDX_PWR].toFloat(),
                            freq = freq,
                            antType = entries[IDX_ANTTYPE],
                            latency = entries[IDX_LATENCY].toInt(),
                            stationBearingMode = entries[IDX_STNBEARINGMODE],
                            stn_id = "NOCALL",
                            doaArray = doaArray
                        )
                    )

                    if (!freqsFound.contains(freq))
                        freqsFound.add(freq)
                }
                else
                {
                    val doaArray = FloatArray(doaArraySize + 1)
                    for (i in 0 until doaArraySize + 1) {
                        doaArray[i] = entries[i + IDX_DOAARRAY_n].toFloat()
                    }

                    // A blank or non-numeric compass bearing becomes 0.0 instead of throwing;
                    // every other field still throws on bad input.
                    val compassBearing = entries[IDX_COMPASS_BEARING_n].toFloatOrNull() ?: 0.0f
                    val freq = entries[IDX_FREQ_n].trim().toLong()

                    logEntries.add(
                        LogEntry(
                            timeStamp = entries[IDX_TIMESTAMP_n].toLong(),
                            latitude = entries[IDX_LATITUDE_n].toDouble(),
                            longitude = entries[IDX_LONGITUDE_n].toDouble(),
                            gpsBearing = entries[IDX_GPS_BEARING_n].toFloat(),
                            compassBearing = compassBearing,
                            radioBearing = entries[IDX_RADIO_BEARING_n].toFloat(),
                            conf = entries[IDX_CONF_n].toFloat(),
                            pwr = entries[IDX_PWR_n].toFloat(),
                            freq = freq,
                            antType = entries[IDX_ANTTYPE_n],
                            latency = entries[IDX_LATENCY_n].trim().toInt(),
                            stationBearingMode = entries[IDX_STNBEARINGMODE_n],
                            stn_id = entries[IDX_STN_ID_n],
                            doaArray = doaArray
                        )
                    )
                    if (!freqsFound.contains(freq))
                        freqsFound.add(freq)
                }
            }
        }

    }

    // Invoked when the file chooser intent completes.
    private fun onLogFileOpened(data: Intent?, requestCode: Int) {
        // With no file set and more than one entry in memory, a newly created file first receives
        // all current entries, so a log recorded without a file ends up saved.
        if (logFilePathUri.toString() == "null" && logEntries.size > 1) {
            if (requestCode == CREATE_FILE) {

                val pfd = contentResolver.openFileDescriptor(data!!.data!!, "wa")
                pfd?.use {
                    FileOutputStream(it.fileDescriptor).use { fileOutputStream ->
                        // Write the log entries to the chosen file
                        for (entry in logEntries) {
                            val line = entry.toString() + "\n"
                            fileOutputStream.write(line.toByteArray())
                        }
                    }
                }
            }
        }

        // The picked URI becomes the log file for every request code, with persistable read and
        // write access so it can still be opened after the app restarts; a null result throws
        // through !!.
        logFilePathUri = data!!.data
        baseContext.contentResolver.takePersistableUriPermission(
            logFilePathUri!!,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )

        logFilePathUriString = logFilePathUri.toString()

        // The document's display name labels the file in tvLogName.
        data.data?.let {
            contentResolver.query(it, null, null, null, null)
        }?.use { cursor ->
            // moving to first row
            val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            logFileText = "Log File: " + cursor.getString(nameIndex)
            tvLogName?.text = logFileText
            tvLogName?.setTextColor(Color.BLACK)
        }

        logEntries.clear()
        freqsFound.clear()
        // The old 360 plots are dropped so they are built again for the new file.
        full360FeatureCollection = null
        logEntries = readLogEntries()

        // The heat map and lines are rebuilt in the background while, below, the camera flies to
        // the middle of the track at zoom 12.
        lifecycleScope.launch(Dispatchers.Default) {
            // redraw
            heatMap.resetHeatMap()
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
            mapView.viewport.idle()
            mapboxMap.flyTo(
                CameraOptions.Builder().center(point).zoom(12.0).build(),
                MapAnimationOptions.Builder().duration(MAP_ANIMATION_DURATION).build()
            )
        }
    }

    // This method redraws log
    private fun showLogsReload() {
        lifecycleScope.launch(Dispatchers.Default) {
            heatMap.resetHeatMap()
            // Centres the grid on the last entry, unlike onResume and file opening, which use the
            // middle entry.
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
     * Sets the grid centre straight to the given point instead of going through
     * checkAndUpdateGridCenter.
     */
    private fun showLogsReload(position: Point) {
        lifecycleScope.launch(Dispatchers.Default) {
            heatMap.resetHeatMap()
            heatMap.gridCenter = position
            drawHeatMap()
            drawLogLines()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CREATE_FILE) {
                onLogFileOpened(data, requestCode)
            }
            if (requestCode == PICK_CSV_FILE) {
                onLogFileOpened(data, requestCode)
            }
            if (requestCode == REQUEST_CODE_OPEN_LOG) {
                onLogFileOpened(data, requestCode)
            }
            if (requestCode == REQUEST_CODE_AUTOCOMPLETE && data != null) {
                val extras = data.extras
                if (extras != null) {
                    // A missing extra reads as 0.0 from the Bundle, which would put the point at
                    // longitude 0, latitude 0.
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

    /**
     * Logging mode index 0 counts every speed as moving; otherwise the speed must reach the
     * threshold, e.g. threshold 2 accepts 2.0 and rejects 1.9.
     */
    fun isVehicleMoving(speed: Float): Boolean {
        if (loggingMode == loggingModes[0]) {
            return true
        }
        if (speed >= loggingStationaryThreshold) {
            return true
        }
        return false
    }

    /**
     * Saves the zoom and the three checkbox states synchronously, with commit true, for
     * setupMapLayers to restore, then switches DOA off if it is updating; isDoaUpdating must hold
     * a value.
     */
    override fun onPause() {
        // Save the current camera zoom level
        mapViewModel.saveCameraZoom(mapboxMap.cameraState.zoom)

        // Save the checkbox states
        sharedPref.edit(commit = true) {
            showLogMenuItem?.let { item -> putBoolean("savedLogState", item.isChecked) }
            showTowersItem?.let { item -> putBoolean("savedTowerState", item.isChecked) }
            showEstimateItem?.let { item -> putBoolean("savedEstimateState", item.isChecked) }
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
        // Back always asks for confirmation instead of closing straight away.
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

        // Any failure while inflating or showing the dialog is logged and shown as a toast.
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
                    // An empty name rejects the marker with a toast; frequency and note may be
                    // empty. A saved marker replots the towers and ticks the towers item.
                    if (tower.name.isEmpty()) {
                        Toast.makeText(
                            this,
                            R.string.input_correct_data, Toast.LENGTH_LONG
                        ).show()
                    } else {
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

    /**
     * Reads towers on the Default dispatcher in a scope not tied to the activity, then swaps the
     * source data and visibility on the UI thread; every feature starts unselected, so any open
     * tower callout closes.
     */
    private fun plotTowers() {
        CoroutineScope(Dispatchers.Default).launch {
            val towers = dbHandler.getTowers()
            val features = ArrayList<Feature>()

            towers.forEach { tower ->
                val feature =
                    Feature.fromGeometry(Point.fromLngLat(tower.longitude, tower.latitude))
                feature.addStringProperty("name", tower.name)
                feature.addStringProperty("frequency", tower.frequency)
                feature.addStringProperty("latitude", tower.latitude.toString())
                feature.addStringProperty("longitude", tower.longitude.toString())
                feature.addStringProperty("note", tower.note)
                feature.addBooleanProperty(PROPERTY_SELECTED, false)
                features.add(feature)
            }
            towerFeatureCollection = FeatureCollection.fromFeatures(features)
            runOnUiThread {
                mapboxMap.getStyle {
                    // towerSource is reassigned to the style's own source, which differs from the
                    // old reference after a style reload.
                    towerSource = it.getSourceAs<GeoJsonSource>("tower-source")?.featureCollection(
                        towerFeatureCollection ?: FeatureCollection.fromFeatures(
                            emptyList<Feature>()
                        )
                    )
                    if (showTowersItem != null) {
                        // The towers checkbox decides visibility once the menu exists; before that
                        // the towers are shown.
                        checkTowerCalloutLayer((showTowersItem?.isChecked)!!)
                    } else {
                        checkTowerCalloutLayer(true)
                    }
                }
            }
        }
    }

    /**
     * Runs in a new scope not tied to the activity's lifecycle.
     */
    private fun plotSearchCenter(searchCenter: Point, note: String) {
        CoroutineScope(Dispatchers.Default).launch {
            // Place a single feature at the search center
            SearchCenterPlotter(searchCenter, note, this@MainActivity)()
        }
    }

    /**
     * Tower markers and their callouts are always shown or hidden together.
     */
    private fun checkTowerCalloutLayer(isChecked: Boolean) {
        if (isChecked) {
            mapboxMap.getStyle {
                // Set visible for tower and call-out-layer
                it.getLayerAs<SymbolLayer>("tower-layer")?.visibility(Visibility.VISIBLE)
                it.getLayerAs<SymbolLayer>("tower-callout-layer")
                    ?.visibility(Visibility.VISIBLE)
            }
        } else {
            mapboxMap.getStyle {
                // Set none for tower and call-out-layer
                it.getLayerAs<SymbolLayer>("tower-layer")?.visibility(Visibility.NONE)
                it.getLayerAs<SymbolLayer>("tower-callout-layer")
                    ?.visibility(Visibility.NONE)
            }
        }
    }

    /**
     * Downloads a region with a bounding box at a certain zoom range & watches download progression
     */
    private fun downloadRegion(regionName: String, minimumZoom: Int, maximumZoom: Int) {
        // A loaded style is required because the tileset descriptor is built from its URI.
        val style = mapboxMap.style
        if (style == null) {
            Timber.e("Map style is not loaded yet")
            Toast.makeText(
                this,
                "Map style is not loaded yet. Please try again.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val manager = offlineManager ?: return

        // Create offline definition representing map area to be downloaded
        val tileDescription = manager.createTilesetDescriptor(
            TilesetDescriptorOptions.Builder()
                .styleURI(style.styleURI)
                .maxZoom(maximumZoom.toByte())
                .minZoom(minimumZoom.toByte())
                .pixelRatio(resources.displayMetrics.density)
                .build()
        )

        // Get current viewpoint coordinate bounds
        val cameraState = mapboxMap.cameraState
        // The downloaded area is exactly what the camera shows now, turned into a four-corner
        // polygon.
        val bounds = mapboxMap.coordinateBoundsForCamera(cameraState.toCameraOptions())

        // Convert it to a polygon for offline map downloads
        val polygon = Polygon.fromLngLats(
            listOf(
                listOf(
                    bounds.southwest,
                    bounds.northwest(),
                    bounds.northeast,
                    bounds.southeast(),
                )
            )
        )

        // Encode metadata
        val metadata: String? = try {
            // The region name is also stored as JSON metadata; if encoding fails, an empty string
            // is stored instead.
            val jsonObject = JSONObject()
            jsonObject.put("FIELD_REGION_NAME", regionName)
            jsonObject.toString()
        } catch (exception: Exception) {
            Timber.e("Failed to encode metadata: ${exception.message}")
            Toast.makeText(
                this,
                "Failed to encode metadata: ${exception.message}",
                Toast.LENGTH_LONG
            ).show()
            null
        }

        // Create region definition
        val regionDefinition = TileRegionLoadOptions.Builder()
            .geometry(polygon)
            .metadata(Value(metadata ?: ""))
            .descriptors(listOf(tileDescription))
            .acceptExpired(true)
            .networkRestriction(NetworkRestriction.NONE)
            .build()

        // Start downloading region
        startProgress()
        // observeTileRegions records the current stored total before progress callbacks start
        // adding to it.
        observeTileRegions()
        // Keeping the cancelable lets the progress dialog and onDestroy stop the download.
        tileDownloadingCancelable = tileStore?.loadTileRegion(
            regionName,
            regionDefinition,
            { progress ->
                duringProgress(progress)
            },
        ) { expected ->
            if (expected.isValue) {
                // Download complete
                endProgress(
                    getString(R.string.offline_end_progress_success),
                    DownloadingProgressUiState.Done
                )
            }
            expected.error?.let {
                // A cancelled download also ends in the Error state, with the cancel message.
                val message: String = when (it.type) {
                    TileRegionErrorType.CANCELED -> getString(R.string.dialog_downloading_canceled)
                    TileRegionErrorType.DISK_FULL -> getString(R.string.offline_error_message_full_disk)
                    TileRegionErrorType.TILE_COUNT_EXCEEDED -> getString(R.string.offline_error_message_limit_exceeded)
                    else -> getString(R.string.offline_error_message_unknown_error)
                }
                // Failed to download
                Timber.e("Error while map caching:  $it")
                endProgress(message, DownloadingProgressUiState.Error)
            }
        }
    }


    /**
     * Fetches and update the total cached tiles from the Mapbox tiles database
     */
    private fun observeTileRegions() {
        // The stored tile count is the sum of completed resources over every region.
        tileStore?.getAllTileRegions { expected ->
            if (expected.isValue) {
                expected.value?.let { regions ->
                    val totalCapacity = regions.sumOf { it.completedResourceCount }
                    runOnUiThread {
                        mapOfflineViewModel.setCurrentTileStorageCapacity(
                            TilesStorageCapacityUiModel(
                                totalCapacity,
                            )
                        )
                    }
                }
            }
            expected.error?.let {
                val message: String = getString(R.string.dialog_downloading_could_not_get_tiles)

                Timber.e("Error while retrieving offline tiles: $it")
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Start showing progression bar of when downloading region from Mapbox tiles server
     */
    private fun startProgress() {
        // Notify view model
        mapOfflineViewModel.setCurrentDownloadingState(
            DownloadingProgressUiState.Started
        )

        // The downloading state is set to Started before the progress dialog is shown.
        DownloadingProgressDialogFragment(this).show(
            supportFragmentManager,
            "DownloadProgressDialog"
        )

        // Animate in
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    /**
     * While downloading, update progress to download offline tiles
     */
    private fun duringProgress(progress: TileRegionLoadProgress) {
        // Run in main thread for UI updates
        runOnUiThread {
            // Set progress value
            mapOfflineViewModel.setCurrentDownloadingState(
                DownloadingProgressUiState.Downloading
            )

            mapOfflineViewModel.setCurrentDownloadingProgress(
                DownloadingProgressUiModel(
                    progress.requiredResourceCount,
                    progress.completedResourceCount
                )
            )

            // Each progress callback adds one to the stored count, starting from the total
            // observeTileRegions reported, or 0 when none is known yet.
            val currentCapacity =
                mapOfflineViewModel.currentTileStorageCapacity.value?.tilesLoaded
                    ?: 0L

            mapOfflineViewModel.setCurrentTileStorageCapacity(
                TilesStorageCapacityUiModel(
                    currentCapacity + 1,
                )
            )
        }
    }

    /**
     * Shows the final downloading state and its message
     */
    private fun endProgress(message: String?, state: DownloadingProgressUiState) {
        runOnUiThread {
            // Set finish state
            mapOfflineViewModel.setCurrentDownloadingState(state)

            // A null message ends the download without a toast.
            if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    // Permissions
    override fun onPermissionResult(granted: Boolean) {
        // Mirrors the permission launcher: a grant enables location and asks for notifications, a
        // denial offers the settings dialog.
        if (granted) {
            enableLocation()
            requestNotificationsPermission()
        } else {
            GoToSettingsDialogFragment(this).show(
                supportFragmentManager,
                "GoToSettingsDialogFragment"
            )
        }
    }

    override fun onExplanationNeeded(permissionsToExplain: List<String>) {
        Toast.makeText(
            this,
            R.string.user_location_permission_explanation,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Declining to open settings closes the activity.
     */
    override fun onGoToSettingsNegativeClicked(dialog: Dialog) {
        dialog.dismiss()

        this.finish()
    }

    /**
     * Opens this app's system details page, where location permission can be granted.
     */
    override fun onGoToSettingsPositiveClicked(dialog: Dialog) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)

        dialog.dismiss()
    }

    // Allow input dialog
    override fun onDownloadingDetailsNegativeClicked(dialog: Dialog) {
        dialog.dismiss()
    }

    /**
     * The minimum zoom comes from the view model, or the current zoom truncated; with an empty
     * name the dialog stays open and a toast asks for input.
     */
    override fun onDownloadingDetailsPositiveClicked(
        dialog: Dialog,
        selectedDepth: Int,
        regionName: String
    ) {
        if (regionName.isNotEmpty()) {
            dialog.dismiss()
            downloadRegion(
                regionName,
                mapOfflineViewModel.minDepth.value ?: mapboxMap.cameraState.zoom.toInt(),
                selectedDepth
            )
        } else {
            Toast.makeText(this, R.string.must_input, Toast.LENGTH_LONG).show()
        }
    }

    // Stop downloading TileRegion
    override fun onDownloadingProgressNeutralButtonClicked(
        dialog: Dialog,
        state: DownloadingProgressUiState
    ) {
        // A finished download has nothing to cancel; otherwise any running load is cancelled and
        // forgotten before the dialog closes.
        if (state is DownloadingProgressUiState.Done) {
            dialog.dismiss()
            return
        }
        tileDownloadingCancelable?.let {
            it.cancel()
            tileDownloadingCancelable = null
        }
        dialog.dismiss()
    }

    override fun onDownloadingError(dialog: Dialog) {
        dialog.dismiss()
    }

    override fun onMoveBegin(detector: MoveGestureDetector) {
    }

    /**
     * Returning false lets the map keep handling the gesture itself.
     */
    override fun onMove(detector: MoveGestureDetector): Boolean {
        return false
    }

    /**
     * Saving the zoom after each pan or pinch keeps savedCameraZoom current for later recentres
     * and follow-puck transitions.
     */
    override fun onMoveEnd(detector: MoveGestureDetector) {
        mapViewModel.saveCameraZoom(mapboxMap.cameraState.zoom)
    }

    enum class ColorState360 {
        RED, BLACK
    }
}
