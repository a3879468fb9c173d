package com.quatevik.krakendoa.presentation.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.TypedValue
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.circleLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.generated.rasterLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.TextRotationAlignment
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.generated.imageSource
import com.mapbox.maps.plugin.animation.MapAnimationOptions.Companion.mapAnimationOptions
import com.mapbox.maps.plugin.animation.camera
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.locationcomponent.location

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), PermissionsListener, GoToSettingsDialogFragment.Callback,
    DownloadingDetailsDialogFragment.Callback, DownloadingProgressDialogFragment.Callback,
    OnMoveListener {

    companion object

    private val LINE_LAYER_ID = "line-layer"
    private val GEOJSON_SOURCE_ID = "data-points"
    val MARKER_IMAGE_ID = "marker-image"
    private val MARKER_LAYER_ID = "marker-layer"
    private val CALLOUT_LAYER_ID = "callout-layer"

    private val FULL360_SOURCE_ID = "full360-loc-source"
    private val FULL360_LAYER_ID = "full360-loc_layer"
    private val LIVE_LINE_LAYER = "live-loc-layer"

    private var dataPointsSource: GeoJsonSource? = null
    var dataPointsFeatureCollection: FeatureCollection? = null
    private var full360Source: GeoJsonSource? = null
    var full360FeatureCollection: FeatureCollection? = null
    private var towerSource: GeoJsonSource? = null
    var towerFeatureCollection: FeatureCollection? = null
    private lateinit var locationComponentPlugin: LocationComponentPlugin
    private lateinit var mapView: MapView

    private fun Style.setupMapLayers() {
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
                // The dash pattern is 1 unit on and 4 off, measured in line widths.
                lineDasharray(listOf(1.0, 4.0))
            }
        )
        // The source is seeded from any previously held collection, or with an empty one, so the
        // layer always has a valid source.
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
                // Only features whose "type" property equals "doa" are drawn on this layer.
                filter(Expression.eq {
                    get { literal("type") }
                    literal("doa")
                }
                )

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

        // This is seeded the same way as the 360 source, so markers can be restored after the
        // style is rebuilt.
        dataPointsSource = geoJsonSource(GEOJSON_SOURCE_ID) {
            val featureCollection =
                dataPointsFeatureCollection ?: FeatureCollection.fromFeatures(listOf())
            featureCollection(featureCollection)
        }
        addSource(dataPointsSource!!)
        addLayer(
            circleLayer(MARKER_LAYER_ID, GEOJSON_SOURCE_ID) {
                // Each feature's "cell" property supplies its circle color, so features in this
                // source are expected to carry a color value there.
                circleColor(
                    Expression.get { literal("cell") }
                )
                circleRadius(4.0)
            }
        )
        addLayer(
            symbolLayer(CALLOUT_LAYER_ID, GEOJSON_SOURCE_ID) {
                // The icon name is taken from each feature's "name" property, so an image with
                // that name must be added to the style for the icon to appear.
                iconImage("{name}")
                iconAnchor(IconAnchor.BOTTOM)
                iconAllowOverlap(true)
                iconOffset(listOf(-2.0, -28.0))
                // Callouts are drawn only for features whose "place" property is "signal".
                filter(Expression.eq { get { literal("place") }; literal("signal") })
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
        // This is seeded from the existing tower collection, or with an empty one when none is
        // held yet.
        towerSource = geoJsonSource("tower-source") {
            val featureCollection =
                towerFeatureCollection ?: FeatureCollection.fromFeatures(listOf())
            featureCollection(featureCollection)
        }
        addSource(towerSource!!)
        addSource(
            geoJsonSource("search-results-source") {
                // Clustering merges nearby search results into cluster features as the map is
                // zoomed out.
                cluster(true)
            })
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
                filter(Expression.eq { get { literal("place") }; literal("signal") })
            }
        )
        addSource(
            imageSource("heatmap-image-source-id") {
            })
        val heatMapLayer = rasterLayer("raster-layer-id", "heatmap-image-source-id") {
            // heatMapOpacity is a percentage, while raster opacity takes 0.0 to 1.0. For example,
            // 60 becomes 0.6.
            rasterOpacity(heatMapOpacity / 100.0)
        }
        // Keep the heat map below the bearing line or the location puck when either is present
        if (styleLayerExists(LINE_LAYER_ID) || styleLayerExists("mapbox-location-indicator-layer")) {
            // The guard above guarantees a match, so first() cannot throw. When both layers exist,
            // the heat map goes below whichever of the two comes first in the style's layer list.
            addLayerBelow(
                heatMapLayer,
                styleLayers.first { it.id == LINE_LAYER_ID || it.id == "mapbox-location-indicator-layer" }.id
            )
        } else {
            addLayer(heatMapLayer)
        }

        // Saved logs and towers are restored only after every source and layer above exists,
        // because the restore calls draw into them.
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
     * This returns the action bar height in pixels, or -1 when the theme does not define
     * actionBarSize.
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

    private fun checkLocationPermissionAndEnableLocation() {
        when {
            // Either fine or coarse location is enough to enable the location display.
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
     * Activity result launchers must be registered before the activity is started, which is why
     * this is a property initializer and not created inside the check.
     */
    private val requestLocationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { result ->
            if (result) {
                // Permission granted, proceed with updating the location of a user
                checkLocationPermissionAndEnableLocation()
            } else {
                // Permission not granted, show an explanation to the user.
                enableLocation()

                val goToSettingsDialogFragment = GoToSettingsDialogFragment.newInstance(
                    GoToSettingsDialogFragment.LOCATION_PERMISSION, this
                )
                goToSettingsDialogFragment.show(
                    supportFragmentManager, "GoToSettingsDialogFragment"
                )
            }
        }
    /**
     * Each bearing change eases the camera to that bearing with a fixed 45° pitch over 1500 ms.
     */
    private val onIndicatorBearingChangedListener = OnIndicatorBearingChangedListener { bearing ->
        additionalMapView.camera.easeTo(
            CameraOptions.Builder().bearing(bearing).pitch(45.0).build(),
            mapAnimationOptions {
                duration(1500)
            }
        )
    }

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
        // Removing before adding keeps a single registration when enableLocation runs more than
        // once, such as after a permission grant. Without it, each bearing change would start
        // duplicate camera animations.
        locationComponentPlugin.removeOnIndicatorBearingChangedListener(
            onIndicatorBearingChangedListener
        )
        locationComponentPlugin.addOnIndicatorBearingChangedListener(
            onIndicatorBearingChangedListener
        )

        mapViewModel.currentLocation.observe(this) {
            handleSpeed(it.speed)

        }

        recenterMap()
    }
}
