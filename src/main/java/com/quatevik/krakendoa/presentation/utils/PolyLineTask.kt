/*
 * Builds Mapbox GeoJSON features from the activity's filtered log entries and pushes them into the
 * map's sources. For each entry, run() creates a marker point and two lines: a short pointer along
 * the heading and a longer direction-of-arrival line. On demand, gen360 builds a 360° polygon for
 * one entry, found by the index that run() stored as LOGCOUNT on that entry's marker.
 * resetPolyLineTask empties the local lists and the three map sources. run and resetPolyLineTask
 * are synchronized on the instance, and gen360 takes the same lock only to read its entry.
 */
package com.quatevik.krakendoa.presentation.utils

import com.quatevik.krakendoa.copy
import com.quatevik.krakendoa.data.models.HeadingSensor
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.presentation.activities.MainActivity
import com.quatevik.krakendoa.presentation.activities.getMyColorStringUsePreCompute
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.math.cos

/**
 * The activity is nullable and mutable, yet every method dereferences it with !!, so it must be
 * set before any call.
 */
class PolyLineTask(var activity: MainActivity?) {
    /**
     * Pointer and DOA line features, two per entry; run() appends to this list, and only
     * resetPolyLineTask empties it.
     */
    private val myLines: MutableList<Feature> = ArrayList()
    /**
     * Marker features, one per entry; like myLines, they are appended by run() and cleared only by
     * resetPolyLineTask.
     */
    private val symbolLayerIconFeatureList: MutableList<Feature> = ArrayList()
    /**
     * Snapshot of the entries from the last run(); an entry's position here is the LOGCOUNT value
     * its features carry.
     */
    private val localLogEntries: MutableList<LogEntry> = ArrayList()


    /**
     * The lists are cleared under the lock, but the map sources are emptied later in a posted UI
     * runnable, after the lock is released.
     */
    @Synchronized
    fun resetPolyLineTask() {
        activity!!.full360FeatureCollection = null
        myLines.clear()
        symbolLayerIconFeatureList.clear()
        localLogEntries.clear()

        activity!!.runOnUiThread {
            activity!!.dataPointsFeatureCollection = null
            // If the style is null, no source is touched; if it exists, each named source must
            // exist too, or the !! throws inside the runnable.
            activity!!.mapboxMap.styleDeprecated?.apply {
                getSourceAs<GeoJsonSource>(activity!!.geojsonSourceLayerId)!!.apply {
                    featureCollection(
                        FeatureCollection.fromFeatures(ArrayList())
                    )
                }
                getSourceAs<GeoJsonSource>("full360-log-source")!!.apply {
                    featureCollection(
                        FeatureCollection.fromFeatures(ArrayList())
                    )
                }
                getSourceAs<GeoJsonSource>(activity!!.GEOJSON_SOURCE_ID)!!.apply {
                    featureCollection(
                        FeatureCollection.fromFeatures(ArrayList())
                    )
                }
            }
        }
    }

    /**
     * Runs on the Default dispatcher, so the geometry work stays off the main thread, and only the
     * source update switches to Main.
     */
    suspend fun gen360(index: Int): Unit = withContext(Dispatchers.Default) {
        // Builds the 360° DOA polygon for one log entry off the main thread
            val features = ArrayList<Feature>()
            // The index follows the order of the last run(), the same number run() stores as
            // LOGCOUNT on each marker. The entry is read under run()'s lock.
            val logEntry = synchronized(this@PolyLineTask) { localLogEntries[index] }
            // Only COMPASS uses the compass bearing; KRAKEN, MANUAL and GPS all fall back to the
            // GPS bearing.
            val bearing: Float = when (activity!!.headingSensor) {
                HeadingSensor.COMPASS -> logEntry.compassBearing
                HeadingSensor.KRAKEN -> logEntry.gpsBearing
                HeadingSensor.MANUAL -> logEntry.gpsBearing
                HeadingSensor.GPS -> logEntry.gpsBearing
            }
            val doaData = logEntry.doaArray
            if (doaData.isNotEmpty()) {
                val PolygonPoints: MutableList<Point> = mutableListOf()
                val PolygonPoints_List: MutableList<List<Point>> = mutableListOf()
                val centerPoint = Point.fromLngLat(logEntry.longitude, logEntry.latitude)
                // Scales the outline so the largest DOA value reaches 2·cos(latitude) km: at
                // latitude 60° that is 1.0 km, and a value half the maximum reaches 0.5 km.
                val max = doaData.maxOrNull()!!.toDouble()
                var step = (2.0 / max) * cos(Math.PI * logEntry.latitude / 180)
                // Element k is placed at bearing + 360 − k degrees, so with 360 values the points
                // sweep once around the centre with decreasing bearing.
                var bearingOffset: Int = 360
                for (e in doaData) {
                    val distance = step * e
                    val destinationPoint = TurfMeasurement.destination(
                        centerPoint,
                        distance,
                        bearing.toDouble() + bearingOffset,
                        TurfConstants.UNIT_KILOMETERS
                    )
                    PolygonPoints.add(destinationPoint)
                    bearingOffset -= 1

                }
                // Close the polygon ring
                PolygonPoints.add(PolygonPoints[0])
                PolygonPoints_List.add(PolygonPoints)
                val polygon = Polygon.fromLngLats(PolygonPoints_List)
                val polygonFeature = Feature.fromGeometry(polygon)
                // The polygon carries the same LOGCOUNT as the marker it belongs to.
                polygonFeature.addBooleanProperty(activity!!.PROPERTY_SELECTED, false)
                polygonFeature.addStringProperty(activity!!.LOGCOUNT, index.toString())

                features.add(polygonFeature)
            }
            // With an empty doaData this is an empty collection, so the 360 source ends up
            // cleared.
            activity!!.full360FeatureCollection = FeatureCollection.fromFeatures(features)

            withContext(Dispatchers.Main) {
                activity?.let{ act ->
                act.mapboxMap?.getStyle { style ->
                    style.let{ manager ->
                    manager.getSourceAs<GeoJsonSource>("full360-log-source")!!.apply {
                        // Falls back to an empty collection if full360FeatureCollection was set to
                        // null in the meantime, for example by resetPolyLineTask.
                        featureCollection(activity!!.full360FeatureCollection ?: FeatureCollection.fromFeatures(
                            emptyList()
                        ))
                    }
                }
                }
                }
            }

    }


    /**
     * Replaces the entry snapshot and then emits features for it; the map sources are updated
     * afterwards in a posted UI runnable.
     */
    @Synchronized
    fun run() {
        try {

        localLogEntries.clear()
        // filterLogs decides which entries are drawn; the indices of its result become the
        // LOGCOUNT values.
        localLogEntries.addAll(activity!!.filterLogs(activity!!.logEntries))
        // With no entries, all three sources are emptied and the method returns before the marker
        // and line lists are touched.
        if(localLogEntries.size==0) {

            activity!!.runOnUiThread{
                activity!!.dataPointsFeatureCollection=null
                activity?.let{ act ->
                act.mapboxMap?.getStyle { style ->
                    style.let{ manager ->
                    manager.getSourceAs<GeoJsonSource>(activity!!.geojsonSourceLayerId)!!.apply {
                        featureCollection(
                            FeatureCollection.fromFeatures(ArrayList())
                        )
                    }
                    manager.getSourceAs<GeoJsonSource>("full360-log-source")!!.apply {
                        featureCollection(
                            FeatureCollection.fromFeatures(ArrayList())
                        )
                    }
                    manager.getSourceAs<GeoJsonSource>(activity!!.GEOJSON_SOURCE_ID)!!.apply {
                        featureCollection(
                            FeatureCollection.fromFeatures(ArrayList())
                        )

                    }
                }}}
            }
            return
        }
            // The power range across all entries, which the heat colour below scales against.
            val maxPeak = localLogEntries.maxBy { it.pwr }.pwr

            val minPeak = localLogEntries.minBy { it.pwr }.pwr

            // Formats to "#0000ff"; red below becomes "#ff0000".
            val bubbleBlue=String.format("#%02x%02x%02x", 0, 0, 255)

            val red = String.format("#%02x%02x%02x", 255, 0, 0)
            for ((i, logEntry) in localLogEntries.withIndex()) {
                // Add a single marker feature which displays the popup bubble icon
                val centerPoint = Point.fromLngLat(logEntry.longitude, logEntry.latitude)
                val feature = Feature.fromGeometry(centerPoint)

                // Marker i links to gen360(i) through this property.
                feature.addStringProperty(activity!!.LOGCOUNT, i.toString())
                feature.addStringProperty(activity!!.BUBBLE_RDF, logEntry.radioBearing.toString())
                feature.addStringProperty(activity!!.BUBBLE_GPS, logEntry.gpsBearing.toString())
                feature.addStringProperty(activity!!.BUBBLE_POWER, logEntry.pwr.toString())
                feature.addStringProperty(activity!!.BUBBLE_CONF, logEntry.conf.toString())
                feature.addStringProperty(activity!!.BUBBLE_FREQ, logEntry.freq.toString())
                // The colour is picked from the precomputed strings by where pwr falls between
                // minPeak and maxPeak.
                feature.addStringProperty(
                    "heatColor",
                    getMyColorStringUsePreCompute(
                        logEntry.pwr,
                        maxPeak,
                        minPeak,
                        activity!!.precomputedColorStrings
                    )
                )
                feature.addBooleanProperty(activity!!.PROPERTY_SELECTED, false)
                symbolLayerIconFeatureList.add(feature)
               // The same sensor choice as in gen360, so the pointer and the 360 polygon share a
               // reference bearing.
               val bearing: Float = when (activity!!.headingSensor) {
                    HeadingSensor.COMPASS -> logEntry.compassBearing
                    HeadingSensor.KRAKEN -> logEntry.gpsBearing
                    HeadingSensor.MANUAL -> logEntry.gpsBearing
                    HeadingSensor.GPS -> logEntry.gpsBearing
                }


                // A fixed 0.01 km (10 m) stub drawn along the heading.
                val pointer = TurfMeasurement.destination(
                    centerPoint,
                    0.01,
                    bearing.toDouble(),
                    TurfConstants.UNIT_KILOMETERS
                )
                val directionLine = Feature.fromGeometry(
                    LineString.fromLngLats(
                        mutableListOf(
                            centerPoint,
                            Point.fromLngLat(pointer.longitude(), pointer.latitude())
                        )
                    )
                )
                directionLine.addStringProperty("lineColor", red)
                myLines.add(directionLine)


                // Drawn myLength km at the heading plus the radio bearing; a heading of 90 and a
                // radioBearing of 45 give 135°.
                val doaLineEnd = TurfMeasurement.destination(
                    centerPoint,
                    activity!!.myLength.toDouble(),
                    (bearing + logEntry.radioBearing).toDouble(),
                    TurfConstants.UNIT_KILOMETERS
                )
                val doaLine = Feature.fromGeometry(
                    LineString.fromLngLats(
                        mutableListOf(
                            centerPoint,
                            Point.fromLngLat(doaLineEnd.longitude(), doaLineEnd.latitude())
                        )
                    )
                )
                doaLine.addStringProperty("lineColor", bubbleBlue)
                myLines.add(doaLine)


            }

            // Both collections are built here, under the lock, and only then handed to the UI
            // runnable.
            val bearingLines = FeatureCollection.fromFeatures(myLines).copy()

            val dataPoints = FeatureCollection.fromFeatures(symbolLayerIconFeatureList).copy()


        activity!!.runOnUiThread {
            activity?.let { act ->
                act.mapboxMap?.getStyle { style ->
                    style.let{ manager ->
                    manager.getSourceAs<GeoJsonSource>("bearing-line-source")?.apply {
                        featureCollection(bearingLines)
                    }
                    manager.getSourceAs<GeoJsonSource>(activity!!.GEOJSON_SOURCE_ID)?.apply {
                        featureCollection(dataPoints)
                    }

                    // Assigned on the UI thread and only once the style callback runs, so it lags
                    // behind the return of run().
                    activity!!.dataPointsFeatureCollection = dataPoints
                }
            }}

        }
        } catch (e: Exception) {
            // Any exception is logged and swallowed; localLogEntries may already hold the new
            // snapshot while the map still shows the old features.
            Timber.e("Run Polyline exception: $e")
        }


    }

}
