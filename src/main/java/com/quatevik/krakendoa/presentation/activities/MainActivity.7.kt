package com.quatevik.krakendoa.presentation.activities

import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.setMaxZoom
import com.quatevik.krakendoa.setMinZoom
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.common.TileStore
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.MapView
import com.mapbox.maps.OfflineManager
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMapLongClickListener
import com.mapbox.maps.plugin.gestures.addOnMoveListener
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar

class MainActivity : AppCompatActivity(), PermissionsListener, GoToSettingsDialogFragment.Callback,
    DownloadingDetailsDialogFragment.Callback, DownloadingProgressDialogFragment.Callback, OnMoveListener {

    private lateinit var mapView: MapView
    private lateinit var offlineManager: OfflineManager
    private lateinit var tileStore: TileStore

    private var tvLogName: TextView? = null

    private lateinit var logEntries: ArrayList<LogEntry>

    private val mapClickListener: OnMapClickListener
    private val mapLongClickListener: OnMapLongClickListener

    // updates the source data on the UI thread
    fun refreshSource(source: GeoJsonSource?, featureCollection: FeatureCollection?) {
        // A null source or collection is ignored. The update is posted to the UI thread, so
        // callers may invoke this from a background thread.
        if (source != null && featureCollection != null) {
            runOnUiThread { source.featureCollection(featureCollection) }
        }
    }

    private fun setupMapView() {
        // Must run after the activity's layout is set, since the map, its plugins and the
        // listeners below all depend on this view.
        mapView = findViewById(R.id.mapView)
        mapboxMap = mapView.getMapboxMap()
        offlineManager = OfflineManager()
        tileStore = TileStore.create()

        // apply map style from view model
        mapViewModel.currentMapStyle.observe(this) {
            // Loading a style replaces its layers, so the layers are set up again after every
            // style change.
            mapView.mapboxMapDeprecated.loadStyleUri(it) {
                it.setupMapLayers()
            }
        }
        mapView.setMaximumFps(100)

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
            // The `!!` requires the scale bar unit preference to hold a value before this runs;
            // otherwise it throws. The observer below keeps it in sync afterwards.
            setMetricUnits(mapViewModel.isScalebarMetric().value!!)
        }

        // follow the unit preference of the scale bar
        mapViewModel.isScalebarMetric().observe(this) {
            mapView.scalebar.updateSettings {
                setMetricUnits(it)
            }
        }

        // Zoom is limited to the range 4 to 25.
        mapboxMap.setMinZoom(4.0)
        mapboxMap.setMaxZoom(25.0)

        // add long click listener
        mapboxMap.addOnMapLongClickListener(mapLongClickListener)

        // enable move listener
        mapboxMap.addOnMoveListener(this)

        // enable click listener
        mapboxMap.addOnMapClickListener(mapClickListener)

        // With an empty log name the label keeps its existing text and colour.
        if (logFileText!="") {
            tvLogName?.text = logFileText
            tvLogName?.setTextColor(Color.BLACK);
        }

        // `logEntries` is lateinit, so reading it before this line throws.
        logEntries = readLogEntries()
    }
}
