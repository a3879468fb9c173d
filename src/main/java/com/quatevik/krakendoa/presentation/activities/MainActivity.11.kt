package com.quatevik.krakendoa.presentation.activities

import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quatevik.krakendoa.containsNan
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.data.models.MetricsUnit
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.utils.HeatMap
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.common.Cancelable
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.removeOnMapClickListener
import com.mapbox.maps.plugin.gestures.removeOnMapLongClickListener
import com.mapbox.maps.plugin.gestures.removeOnMoveListener
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateBearing
import com.mapbox.maps.plugin.viewport.viewport
import com.mapbox.turf.TurfMeasurement
import java.io.FileWriter
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), PermissionsListener,
    GoToSettingsDialogFragment.Callback, DownloadingDetailsDialogFragment.Callback,
    DownloadingProgressDialogFragment.Callback, OnMoveListener {

    enum class CameraMode {
        ALWAYS_NORTH, TRAVEL_DIRECTION, FREE
    }

    private lateinit var mapView: MapView
    lateinit var mapboxMap: MapboxMap


    private var tileDownloadingCancelable: Cancelable? = null

    var timeElapsed: Long = 0


    private var speedoText: TextView? = null

    private var isRDFMapperUploadEnabled: Boolean = false
    private lateinit var RDF_Mapper_serverName: String

    private lateinit var RDF_Mapper_serverEndpoint: String
    var currentPuckBearing: Float? = null

    lateinit var cameraMode: CameraMode
    enum class CameraZoomSetting {
        AUTO_ZOOM, FREE
    }

    private var myLength: Float
    private var drvDistantPoint: Point? = null
    private var heatMap: HeatMap
    val redColorString: String
    private val tealColorString: String
    private val blueColorString: String

    override fun onDestroy() {
        // Any running tile download is cancelled and the map listeners are removed before the
        // activity is torn down.
        tileDownloadingCancelable?.cancel()
        tileDownloadingCancelable = null

        mapboxMap.removeOnMapClickListener(mapClickListener)
        mapboxMap.removeOnMapLongClickListener(mapLongClickListener)
        mapboxMap.removeOnMoveListener(this)
        super.onDestroy()
    }

    private lateinit var mapClickListener: OnMapClickListener
    private lateinit var mapLongClickListener: OnMapLongClickListener

    fun writeCurrentDataToLogFile(logEntries_onerun: ArrayList<LogEntry>) {
        // Appends every entry of the current run to the log file, one entry per line.
        if (logEntries_onerun.isNotEmpty()) {
            val all_data_aggregated = StringBuilder()
            for (item in logEntries_onerun) {
                all_data_aggregated.append(item.toString()).append("\n")
            }

            // A null reference prints as "null", so this skips writing when there is no log URI.
            if (logFilePathUri.toString() != "null") {
                val contentResolver1 = contentResolver
                // Mode "wa" appends, so earlier runs stay in the file. The entries are joined
                // first so each call does a single write.
                contentResolver1.openFileDescriptor(logFilePathUri, "wa")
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

    fun cameraUpdate(myTravelBearing: Float, vehicleLocation: Point) {

        // This bearing only feeds the auto-zoom flight; the FREE zoom branch sets its bearing
        // through the follow-puck options.
        val bearing: Double = when (cameraZoomSetting) {

            CameraZoomSetting.AUTO_ZOOM -> {
                when (cameraMode) {
                    CameraMode.ALWAYS_NORTH -> 0.0
                    // The puck's bearing is preferred while known, and the computed travel bearing
                    // is used until then.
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

                // The camera only moves once a DOA estimate exists and neither point has NaN
                // coordinates. With the vehicle alone, this branch leaves the camera where it is.
                if (list.containsNan().not() && list.size > 1) {
                    val cameraPosition =
                        mapboxMap.cameraForCoordinates(list, getAutoZoomPadding(), bearing)

                    // Zoom is capped at 14.5
                    val tweakedCameraPosition = cameraPosition.zoom?.let {
                        CameraOptions.Builder()
                            .center(cameraPosition.center)
                            .zoom(if (it > 14.5) 14.5 else cameraPosition.zoom)
                            .bearing(cameraPosition.bearing)
                            .pitch(cameraPosition.pitch)
                            .build()
                    }!!

                    // Idling the viewport first keeps a follow-puck state from pulling the camera
                    // back during the flight.
                    mapView.viewport.idle()
                    mapboxMap.flyTo(
                        tweakedCameraPosition, MapAnimationOptions.Builder()
                            .duration(400)
                            .build()
                    )
                }

            }

            CameraZoomSetting.FREE -> {
                if (cameraMode != CameraMode.FREE) {
                    val savedCameraZoom = mapViewModel.savedCameraZoom.value
                    val currentCameraZoom = mapboxMap.cameraState.zoom

                    val followPuckViewportStateBearing = when (cameraMode) {
                        CameraMode.ALWAYS_NORTH -> FollowPuckViewportStateBearing.Constant(0.0)
                        CameraMode.TRAVEL_DIRECTION -> FollowPuckViewportStateBearing.SyncWithLocationPuck
                        CameraMode.FREE -> null
                    }

                    val viewport = mapView.viewport

                    // A saved zoom wins over the current one, so a zoom kept earlier is restored
                    // when following resumes.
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

    private fun getAutoZoomPadding(): EdgeInsets {
        val displayWidth = resources.displayMetrics.widthPixels
        val displayHeight = resources.displayMetrics.heightPixels

        // This throws if navigationStarted has no value yet.
        val isNavigationStarted = mapViewModel.navigationStarted.value!!
        // While navigating, the vertical margins are based on half the screen height. For example,
        // at 2000 px tall, bottom becomes 1000, so top = 100 + 56dp in px + 10 and bottom = 110.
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


    fun addVehicleHeadingLine(
        vehicleLocation: Point, myTravelBearing: Float, myLines: ArrayList<Feature>
    ) {

        val distanceInKilometres: Double = myLength.toDouble()

        val good =
            TurfMeasurement.destination(vehicleLocation, distanceInKilometres, myTravelBearing.toDouble(), "kilometers")

        val altpoint: ArrayList<Point> = ArrayList()
        altpoint.add(vehicleLocation)
        altpoint.add(Point.fromLngLat(good.longitude(), good.latitude()))

        val lineFeature: Feature = Feature.fromGeometry(LineString.fromLngLats(altpoint))
        lineFeature.addStringProperty("lineColor", redColorString)
        myLines.add(lineFeature)
    }

    fun addAveragedLine(
        vehicleLocation: Point, averagedBearing: Float, myLines: ArrayList<Feature>
    ): Point {
        val distanceInKilometres: Double = myLength.toDouble()

        val point1Full =
            TurfMeasurement.destination(vehicleLocation, distanceInKilometres, averagedBearing.toDouble(), "kilometers")
        val altpoint: ArrayList<Point> = ArrayList()
        altpoint.add(vehicleLocation)
        altpoint.add(Point.fromLngLat(point1Full.longitude(), point1Full.latitude()))

        val lineFeature1: Feature = Feature.fromGeometry(LineString.fromLngLats(altpoint))
        lineFeature1.addStringProperty("lineColor", tealColorString)
        myLines.add(lineFeature1)

        // Besides the full-length line, this records a point 5 km along the averaged bearing in
        // drvDistantPoint. The returned point is the full-length end, not this one.
        val intermediateDistanceForCircle = 5.0 // km
        val point3 = TurfMeasurement.destination(vehicleLocation, intermediateDistanceForCircle, averagedBearing.toDouble(), "kilometers")
        drvDistantPoint = Point.fromLngLat(point3.longitude(), point3.latitude())


        return point1Full
    }

    fun addLineToGridCenter(
        vehicleLocation: Point, averagedBearing: Float, myLines: ArrayList<Feature>
    ): Point {


        val distanceInKilometres: Double = myLength.toDouble()
        // Without a grid centroid, the line falls back to the averaged bearing.
        val bearingtogridcentroid : Double =

            heatMap.gridCentroid?.let { TurfMeasurement.bearing(vehicleLocation, Point.fromLngLat(it.longitude(),it.latitude())) } ?: run {
                averagedBearing.toDouble()
            }

        val point1Full =
            TurfMeasurement.destination(vehicleLocation, distanceInKilometres, bearingtogridcentroid, "kilometers")

        val altpoint: ArrayList<Point> = ArrayList()
        altpoint.add(vehicleLocation)
        altpoint.add(Point.fromLngLat(point1Full.longitude(), point1Full.latitude()))
        val lineFeature1: Feature = Feature.fromGeometry(LineString.fromLngLats(altpoint))
        lineFeature1.addStringProperty("lineColor", blueColorString)
        myLines.add(lineFeature1)


        return point1Full
    }

    fun createFullDOAPlot(
        doaArray: FloatArray, vehicleLocation: Point, myTravelBearing: Float
    ): Feature {
        var cursor = 360

        val maxdoaval = doaArray.maxOrNull()!!

        // The radius is scaled so the largest value lands 2^(14 - zoom) * cos(latitude) km from
        // the vehicle. At zoom 14 on the equator that is 1 km, and at zoom 13 it is 2 km, so the
        // plot keeps a similar on-screen size as the map zooms. maxOrNull()!! above throws on an
        // empty array.
        val scalar = 1 / (maxdoaval * 1.0) * 2.0.pow(14 - mapboxMap.cameraState.zoom) * cos(vehicleLocation.latitude() * PI/180)

        val polygonPointList: ArrayList<Point> = ArrayList<Point>()
        val polygonPointListList: ArrayList<ArrayList<Point>> = ArrayList<ArrayList<Point>>()

        // Element i is drawn at bearing 360 - i plus the travel bearing, so successive values step
        // one degree counter-clockwise, relative to the direction of travel.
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

    suspend fun rdfMapperUpload(
        timeStamp: Long, vehicleLocation: Point, doa_distantPoint_GridEstimate: Point
    ) {
        if (isRDFMapperUploadEnabled) {
            // Uploads only happen once timeElapsed exceeds 1000.
            if (timeElapsed > 1000) {
                withContext(Dispatchers.IO) {
                    try {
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
                        // The error handler runs on the main thread because it is reported from
                        // the IO context.
                        withContext(Dispatchers.Main) {
                            rdfMapperUploadError(this@MainActivity)
                        }
                    }
                }
            }
        }
    }


    private fun handleSpeed(vehicleSpeed: Float) {
        val units = mapViewModel.measurementUnit.value!!
        // Converts m/s to km/h (x3.6) or mph (x2.23694). For example, 10 m/s shows as 36.0 km/h or
        // 22.4 mph.
        val newVehicleSpeed = vehicleSpeed * if (units == MetricsUnit.Metric) 3.6F else 2.23694F
        val additionalSpace = " "
        // String.format uses the default locale, so the decimal separator may be a comma.
        val primarySpeedText = String.format("%.1f", newVehicleSpeed) + additionalSpace
        val text = primarySpeedText + units.measureName
        val sb = SpannableString(text)
        // Only the unit name after the number is drawn at half size.
        sb.setSpan(RelativeSizeSpan(0.5f), primarySpeedText.length, text.length, 0)
        speedoText!!.text = sb
    }
}
