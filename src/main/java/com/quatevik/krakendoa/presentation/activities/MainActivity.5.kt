package com.quatevik.krakendoa.presentation.activities

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.models.DoaButtonColorState
import com.quatevik.krakendoa.data.models.HeadingSensor
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.fragments.EmptyFragment
import com.quatevik.krakendoa.presentation.utils.HeatMap
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenBox
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.gestures.OnMoveListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import timber.log.Timber

class MainActivity : AppCompatActivity(), PermissionsListener, GoToSettingsDialogFragment.Callback, DownloadingDetailsDialogFragment.Callback, DownloadingProgressDialogFragment.Callback, OnMoveListener {

    private var estimatedBearing: Double = 0.0
    private lateinit var loggingMode: String
    private lateinit var loggingModes: Array<String>

    enum class CameraMode {
        ALWAYS_NORTH,
        TRAVEL_DIRECTION,
        FREE,
    }

    enum class CameraZoomSetting {
        AUTO_ZOOM,
        FREE,
    }

    enum class GridEstimationMethod {
        RAYTRACE,
        INTERSECTION,
        FULL360,
    }
    private var logPeriod = 0
    private var myLength: Float = 0F
    private var detectLength: Float = 0F
    private var mypwr: Float = 0F
    private var myconf: Float = 0F
    private var manualBearing: Float = 0F
    private var manualLat: Float = 0F
    private var manualLng: Float = 0F
    private var num_activations_required: Int = 0
    private lateinit var heatMap: HeatMap
    private var freq_filter:Long =-1
    private var freqsFound = ArrayList<Long>()

    private lateinit var serverEndpoint: String
    private var isIgnoreGPS: Boolean = false
    private var useAveraging: Boolean = false
    private var logPlotSkipStep: Int = 0
    private var loggingStationaryThreshold: Int = 0
    private var gridSize: Int = 0
    private var heatMapOpacity: Int = 0
    private lateinit var RDF_Mapper_serverEndpoint: String
    private lateinit var RDF_Mapper_serverName: String
    private var isRDFMapperUploadEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Starts at -999.0, outside the 0–360 degree bearing range, so it cannot be mistaken for a
        // real bearing before one is computed.
        estimatedBearing = -999.0
        loggingMode = getString(R.string.logging_mode_default)
        loggingModes = resources.getStringArray(R.array.default_logging_modes_values)

        // Resetting the flag to false after handling stops the same cancel event from hiding
        // navigation again when LiveData redelivers its last value to a new observer.
        mapViewModel.cancelNavigationClickedLiveData.observe(this, Observer { cancel ->
            if (cancel) {
                hideNavigation()
                mapViewModel.cancelNavigationClicked(false)
            }
        })

        mapViewModel.onRefreshHeatmap.observe(this, Observer {
            // The !! throws if doaStarted has no value yet. Heatmap refreshes are ignored while
            // polling is stopped, and the work runs off the main thread.
            if (mapViewModel.doaStarted.value!!) {
                lifecycleScope.launch(Dispatchers.Default) {
                    refreshHeatmapCoroutine(this@MainActivity)
                }
            }
        })

        mapViewModel.doaStarted.observe(this, Observer { startUpdating ->
            if (startUpdating) {
                mapboxMap.getStyle {
                    it.getLayerAs<LineLayer>(LIVE_LINE_LAYER)?.visibility(Visibility.VISIBLE)
                    it.getLayerAs<LineLayer>(FULL360_LAYER_ID)?.visibility(Visibility.VISIBLE)
                }
                // A frequency filter only makes sense when more than one frequency has been found,
                // so with zero or one found it goes back to -1.
                if(freqsFound.size <= 1){
                    freq_filter=-1
                }
                fabUpdate!!.setImageDrawable(resources.getDrawable(R.drawable.ic_doa_arrow_24dp))
                // This tint goes with DoaButtonColorState.GREEN set on the next line, so the
                // stored state matches what the button shows.
                fabUpdate!!.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#77e03a"))
                mapViewModel.doaButtonColorState = DoaButtonColorState.GREEN

                try {
                    // The button turns green even without location permission, but polling starts
                    // only once permission is granted.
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
                // Polling stops before the clear starts, and the clear runs on
                // Dispatchers.Default.
                mapViewModel.stopDOAPolling()

                lifecycleScope.launch(Dispatchers.Default) {
                    clearDoaCoroutine(this@MainActivity)
                }
            }
        })

        // setupPref assigns fragmentContainer, emptyFragment and the camera and heading modes, so
        // it must run before any setup that reads them.
        setupPref()
        setupMapView()
        setupUI()

        // -1 is Channel.CONFLATED: only the most recent request is kept
        val reqLimit: Int = -1
        val requestQueue = Channel<Any>(reqLimit)


        // Both values are passed to each call as they stand at that moment.
        var logging: List<MutableList<DoaPoint>>? = null
        var lastLoggedTime: Long = 0L
        mapViewModel.doaResponse.observe(this, Observer { data ->
            doaResponseHandler(logging, activity=this,lastLoggedTime, requestQueue, data)
        })
        lifecycleScope.launch(Dispatchers.Default) {
            doaPollingJob(requestQueue, this@MainActivity, logging, lastLoggedTime)
        }
    }



    private fun setupPref() {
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
        // The ?: 2 covers only a missing value. A stored string that is not a number still throws
        // NumberFormatException from toInt().
        loggingStationaryThreshold =
            sharedPref.getString("pref_logging_stationary_threshold", "2")?.toInt()
                ?: 2
        logPlotSkipStep =
            sharedPref.getString("pref_log_plot_skip", getString(R.string.default_plotting_step))!!
                .toInt()
        // The stored value is in seconds and is turned into milliseconds, e.g. "5" becomes 5000.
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
        // Unlike the other settings, opacity is stored as an Int, not a String.
        heatMapOpacity = sharedPref.getInt("pref_heatmap_opacity_setting", 100)


        // The match ignores case. Any value that is not GPS, COMPASS or KRAKEN falls back to
        // MANUAL.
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

        // Unrecognised values fall back to FREE, so the camera is never forced to rotate by a bad
        // setting.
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
        cameraZoomSetting = when {
            cameraZoomMovement.equals("Auto Zoom", ignoreCase = true) -> {
                CameraZoomSetting.AUTO_ZOOM
            }
            else -> {
                CameraZoomSetting.FREE
            }
        }
        // This is fixed to FULL360 whatever the stored settings say.
        gridEstimationMode = GridEstimationMethod.FULL360 //0=RAYTRACE, 1=INTERSECTION, 2=FULL360

        // The grid is reset whenever preferences are reloaded, so cells from earlier settings are
        // dropped.
        heatMap.gridReset()
    }



    private fun handleClickIcon(coordinatePoint: Point) {
        val screenPoint = mapboxMap.pixelForCoordinate(coordinatePoint)

        // This builds a square of MARKER_RENDERED_FEATURE_QUERY_SIZE pixels on each side of the
        // tap. For example, a point at (100, 200) gives a box from (95, 195) to (105, 205).
        val screenBox = ScreenBox(
            ScreenCoordinate(screenPoint.x - MARKER_RENDERED_FEATURE_QUERY_SIZE, screenPoint.y - MARKER_RENDERED_FEATURE_QUERY_SIZE),
            ScreenCoordinate(screenPoint.x + MARKER_RENDERED_FEATURE_QUERY_SIZE, screenPoint.y + MARKER_RENDERED_FEATURE_QUERY_SIZE)
        )

        val activity = this


        // Query the map for features using the MARKER_LAYER_ID
        mapboxMap.queryRenderedFeatures(
            RenderedQueryGeometry.valueOf(screenBox),
            RenderedQueryOptions(listOf(MARKER_LAYER_ID), null)
        ) { features ->
            val features = features.value?.map { feature ->
                feature.queriedFeature.feature
            } ?: emptyList()
            if (features.isNotEmpty()) {
                // The !! and toInt() throw if a marker lacks a numeric LOGCOUNT property.
                val bearing =
                    features[0].getStringProperty(LOGCOUNT)!!.toInt()//bearing on the features[0] is not displayable time, but the log count !
                // Both branches clear callouts and the 360 plot, so a tap always removes the
                // previous selection. A tap that hits a marker then shows the new one.
                removeCallouts(dataPointsSource, dataPointsFeatureCollection, LOGCOUNT)
                removeFull360(full360Source, full360FeatureCollection)
                // This launches on the main dispatcher, which lifecycleScope uses by default, so
                // map changes inside stay on the UI thread.
                lifecycleScope.launch {
                    handleClickCoroutine(activity, bearing, features)
                }
            }else{
                removeCallouts(dataPointsSource, dataPointsFeatureCollection, LOGCOUNT)
                removeFull360(full360Source, full360FeatureCollection)
            }
        }
    }

    private lateinit var emptyFragment: EmptyFragment
    private lateinit var fragmentContainer: FrameLayout

    private var fabUpdate: FloatingActionButton? = null
    lateinit var mapboxMap: MapboxMap

    private val MARKER_LAYER_ID = "marker-layer-id"

    private lateinit var dataPointsFeatureCollection: FeatureCollection

    private lateinit var dataPointsSource: GeoJsonSource
    private lateinit var full360Source: GeoJsonSource
    private lateinit var full360FeatureCollection: FeatureCollection

    private val LOGCOUNT = "logCount"
    var enableTone=""

    companion object {
        /**
         * Half the side of the tap hit box, in screen pixels.
         */
        private const val MARKER_RENDERED_FEATURE_QUERY_SIZE = 5.0
    }

}
