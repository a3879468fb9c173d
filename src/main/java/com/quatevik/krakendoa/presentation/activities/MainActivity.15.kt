package com.quatevik.krakendoa.presentation.activities

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.db.MyDBHandler
import com.quatevik.krakendoa.data.models.DownloadingProgressUiModel
import com.quatevik.krakendoa.data.models.DownloadingProgressUiState
import com.quatevik.krakendoa.data.models.TilesStorageCapacityUiModel
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.mapbox.android.core.permissions.PermissionsListener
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
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.OfflineManager
import com.mapbox.maps.TilesetDescriptorOptions
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.toCameraOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

class MainActivity : AppCompatActivity(), PermissionsListener, GoToSettingsDialogFragment.Callback,
    DownloadingDetailsDialogFragment.Callback, DownloadingProgressDialogFragment.Callback,
    OnMoveListener {

    // Mapbox related variables
    lateinit var mapboxMap: MapboxMap
    private var offlineManager: OfflineManager? = null
    private var tileDownloadingCancelable: Cancelable? = null
    private var tileStore: TileStore? = null

    private lateinit var dbHandler: MyDBHandler
    private var showTowersItem: MenuItem? = null

    // FeatureCollection where we plot towers onto
    var towerFeatureCollection: FeatureCollection? = null

    private fun plotTowers() {
        // The database read runs off the main thread. Style changes are posted back with
        // runOnUiThread.
        CoroutineScope(Dispatchers.Default).launch {
            val towers = dbHandler.getTowers()
            val features = ArrayList<Feature>()

            towers.forEach { tower ->
                val feature =
                    Feature.fromGeometry(Point.fromLngLat(tower.longitude, tower.latitude))
                feature.addStringProperty("name", tower.name)
                feature.addStringProperty("frequency", tower.frequency)
                // Coordinates are also stored as text properties so layers can show them as
                // labels.
                feature.addStringProperty("latitude", tower.latitude.toString())
                feature.addStringProperty("longitude", tower.longitude.toString())
                feature.addStringProperty("note", tower.note)
                // Every tower starts unselected.
                feature.addBooleanProperty(PROPERTY_SELECTED, false)
                features.add(feature)
            }
            towerFeatureCollection = FeatureCollection.fromFeatures(features)
            runOnUiThread {
                mapboxMap.getStyle {
                    towerSource = it.getSourceAs<GeoJsonSource>("tower-source")?.featureCollection(
                        towerFeatureCollection ?: FeatureCollection.fromFeatures(
                            emptyList<Feature>()
                        )
                    )
                    // Before the menu item exists, tower layers default to visible.
                    if (showTowersItem != null) {
                        checkTowerCalloutLayer((showTowersItem?.isChecked)!!)
                    } else {
                        checkTowerCalloutLayer(true)
                    }
                }
            }
        }
    }

    private fun plotSearchCenter(searchCenter: Point, note: String) {
        CoroutineScope(Dispatchers.Default).launch {
            // Place a single feature at the search center
            val feature = Feature.fromGeometry(searchCenter)
            feature.addStringProperty("note", note)
            runOnUiThread {
                mapboxMap.getStyle {
                    it.getSourceAs<GeoJsonSource>("search-center-source")?.feature(feature)
                }
            }
        }
    }

    /**
     * The tower layer and its callout layer are always shown or hidden together.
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
        // Without an offline manager the request is dropped with no message to the user.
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
        // Only the area visible on screen is downloaded. Its four corners form the polygon ring.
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
            // If encoding fails, the download still goes ahead, with the fallback metadata below.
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
        // This runs before the load starts, so the capacity first shows tiles already finished in
        // stored regions. Progress callbacks then add to that figure.
        observeTileRegions()
        // The handle is kept so the progress dialog's neutral button can cancel this load.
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
            // A user cancel also arrives here, so it ends in the Error state with the canceled
            // message, not Done.
            expected.error?.let {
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
        tileStore?.getAllTileRegions { expected ->
            if (expected.isValue) {
                expected.value?.let { regions ->
                    val totalRequiredTiles = regions.sumOf { it.completedResourceCount }
                    // Capacity is the sum of completed resources over every stored region, not
                    // only the one being downloaded.
                    val totalCapacity = totalRequiredTiles
                    runOnUiThread {
                        mapOfflineViewModel.setCurrentTileStorageCapacity(
                            TilesStorageCapacityUiModel(
                                totalCapacity,
                            )
                        )
                    }
                }
            }
            // On failure the capacity figure is left unchanged. Only a toast is shown.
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

            // Capacity rises by one per progress callback, not by resources completed. From 100,
            // three callbacks give 103 whatever the resource counts are.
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
        // This is called from tile store callbacks, so UI work is posted to the main thread.
        runOnUiThread {
            // Set finish state
            mapOfflineViewModel.setCurrentDownloadingState(state)

            // A null message only updates the state, with no toast.
            if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    // Permissions
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            enableLocation()
            // Notification permission is only asked for after location permission is granted.
            requestNotificationsPermission()
        } else {
            // On denial the user is sent toward settings. Choosing the negative option closes the
            // activity.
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

    override fun onGoToSettingsNegativeClicked(dialog: Dialog) {
        dialog.dismiss()

        this.finish()
    }

    override fun onGoToSettingsPositiveClicked(dialog: Dialog) {
        // Opens this app's own details page in system settings.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)

        dialog.dismiss()
    }

    // Allow input dialog
    override fun onDownloadingDetailsNegativeClicked(dialog: Dialog) {
        dialog.dismiss()
    }

    override fun onDownloadingDetailsPositiveClicked(
        dialog: Dialog,
        selectedDepth: Int,
        regionName: String
    ) {
        // An empty region name keeps the dialog open and only shows a toast.
        if (regionName.isNotEmpty()) {
            dialog.dismiss()
            // Minimum zoom comes from the view model, or else the current camera zoom truncated,
            // so 12.7 becomes 12. The maximum is the depth picked in the dialog.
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
        // A finished download just closes the dialog. Otherwise the load is cancelled and the
        // handle cleared, so a later press cannot cancel it twice.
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
     * Returning false leaves the move gesture to the map.
     */
    override fun onMove(detector: MoveGestureDetector): Boolean {
        return false
    }

    override fun onMoveEnd(detector: MoveGestureDetector) {
        // Zoom is saved once per gesture, when the move ends, not on every move step.
        mapViewModel.saveCameraZoom(mapboxMap.cameraState.zoom)
    }

    enum class ColorState360 {
        RED, BLACK
    }

    enum class GridEstimationMethod {
        RAYTRACE, INTERSECTION, FULL360
    }

    enum class CameraMode {
        ALWAYS_NORTH, TRAVEL_DIRECTION, FREE
    }

    enum class CameraZoomSetting {
        AUTO_ZOOM, FREE
    }

    companion object
}
