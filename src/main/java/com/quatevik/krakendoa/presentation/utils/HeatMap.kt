/*
 * Builds a grid-based location estimate for a transmitter from logged bearing readings and draws
 * it on a Mapbox map. run() turns filtered log entries into bearing rays and adds per-cell
 * activation counts with one of three methods: pairwise ray intersections, ray tracing through
 * cells, or full 360-degree DOA scoring. From those counts it then derives a confidence level, a
 * bitmap, a weighted centroid and the estimate circles. Counts build up across calls: lastNumLines
 * records how many rays are already scored, so each run adds only new ones until gridReset clears
 * the state. Style edits run on the main thread, and grid scoring runs in the calling coroutine or
 * on the IO and Default dispatchers.
 */
package com.quatevik.krakendoa.presentation.utils

import android.view.View
import com.quatevik.krakendoa.data.models.LogEntry
import com.quatevik.krakendoa.presentation.activities.MainActivity
import com.quatevik.krakendoa.presentation.activities.getCirclePointsLngLat
import com.quatevik.krakendoa.presentation.activities.intersection
import com.quatevik.krakendoa.presentation.activities.raytrace
import com.quatevik.krakendoa.removeLayerIfExists
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.RasterLayer
import com.mapbox.maps.extension.style.layers.generated.rasterLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.imageSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement.destination
import com.mapbox.turf.TurfMeasurement.distance
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Holds all grid state between calls; the activity must be non-null at construction and whenever a
 * method runs, since nearly every step dereferences it with !!.
 */
class HeatMap(internal var activity: MainActivity?) {
    private var startLatitude = 0.0
    private var startLongitude = 0.0
    /**
     * Degrees of latitude and longitude spanned by one grid cell, recomputed on every run from the
     * current grid origin.
     */
    private var spaLat = 0.0
    private var spaLng = 0.0
    /**
     * Highest activation count found in the last confidence pass; findGridCentroid divides by it.
     */
    var countMAX = 0f
    private var timeAdjustedCountMax = 0.0
    /**
     * Row and column of the peak cell; with 20 grids a peak at flat index 47 gives row 2, column
     * 7.
     */
    private var posI_MAX = 0
    private var posJ_MAX = 0
    /**
     * Parallel lists: index k holds the start and end of the ray for the k-th filtered log entry,
     * rebuilt on each run.
     */
    private var linesStartLatLng: MutableList<Point> = ArrayList()
    private var linesEndLatLng: MutableList<Point> = ArrayList()
    /**
     * A latitude of exactly 0.0 is treated as unset, so initGlobalsIfReset replaces it with the
     * first ray's start.
     */
    private var gridCenterPoint: Point = Point.fromLngLat(0.0, 0.0)
    var gridCenter: Point
        get() = gridCenterPoint
        set(center) {
            gridCenterPoint = center
        }
    /**
     * Weighted centre of the near-peak cells; null until a run seeds it, and kept unchanged when
     * no cell passes the centroid cut.
     */
    private var gridCentroid: Point? = null
    /**
     * Running mean of every usable ray intersection, seeded with the first ray's start point,
     * which counts as one sample.
     */
    private var globalCentroid: Point = Point.fromLngLat(0.0, 0.0)
    private var globalCentroidCount: Int = 0
    /**
     * Flat per-cell scores indexed row * gridSize + column; sized with spare room, so gridSize 20
     * gives 21 + 441 = 462 floats, while only the first 400 are addressed as cells.
     */
    internal var gridActivationCounts: FloatArray? = null
    /**
     * One slot per cell holding the last intersection point that landed there; refilled with zero
     * points on reset.
     */
    private var gridIntersections: MutableList<Point> = ArrayList()
    private var intersectionMemory: MutableList<Triple<Point, Double, Boolean>> = ArrayList()
    /**
     * Centres of cells that passed the centroid cut; cleared at the start of each grid
     * calculation.
     */
    private var intersections: MutableList<Point> = ArrayList()
    private var confidenceReached = false
    private var numIntersections = 0
    private var localLogEntries: MutableList<LogEntry> = ArrayList()
    private var loadProgress = 0
    private var splitCount = 20
    /**
     * Number of rays already scored into gridActivationCounts; 0 makes the next run score every
     * ray.
     */
    private var lastNumLines = 0
    /**
     * Colour strings stored as the circleColor property of the estimate features.
     */
    private val RED_COLOR_STRING = String.format("#%02x%02x%02x", 255, 0, 0)
    private val GREEN_COLOR_STRING = String.format("#%02x%02x%02x", 0, 158, 32)
    private val BLACK_COLOR_STRING = String.format("#%02x%02x%02x", 0, 0, 0)

    /**
     * Allocates the counts array up front so grid methods can run before any reset.
     */
    init {
        gridActivationCounts = FloatArray(activity!!.gridSize + 1 + (activity!!.gridSize + 1) * (activity!!.gridSize + 1))
    }

    fun getGridCentroid() : Point? {
        return gridCentroid
    }

    /**
     * Clears the heat map overlay and all accumulated grid state. The map work is posted to the UI
     * thread and runs later, while intersectionMemory and gridReset are cleared at once on the
     * caller's thread.
     */
    fun resetHeatMap() {
        activity!!.runOnUiThread {
            activity?.let {
                val mapboxMap = it.mapboxMap
                mapboxMap?.getStyle()?.let {
                    val style = it
                    // The raster layer is removed and its image source recreated empty, so the old
                    // bitmap is dropped.
                    style.getLayerAs<RasterLayer>("raster-layer-id")?.let { layer -> it.removeLayerIfExists(layer.layerId) }
                    it.removeStyleSource("heatmap-image-source-id")
                    it.addSource(imageSource("heatmap-image-source-id") { })
                    val rasterLayer = rasterLayer("raster-layer-id", "heatmap-image-source-id") { }
                    // The new raster layer goes below the first of lineLayer or the location
                    // indicator in style layer order, so lines and the position marker stay drawn
                    // over it.
                    if (!it.styleLayerExists("lineLayer") && !it.styleLayerExists("mapbox-location-indicator-layer") ) {
                        it.addLayer(rasterLayer)
                    } else {
                        val firstHeatMapLayer = style.styleLayers.first { it.id == "lineLayer" || it.id == "mapbox-location-indicator-layer"}
                        it.addLayerBelow(rasterLayer, firstHeatMapLayer.id)
                    }
                    // Each call moves the named layer to the top index, so after the sequence
                    // these layers sit in the listed order with tower-callout-layer topmost.
                    it.moveStyleLayer("lineLayer", LayerPosition(null, null, it.styleLayers.size-1))
                    it.moveStyleLayer("doa360-layer", LayerPosition(null, null, it.styleLayers.size-1))
                    it.moveStyleLayer("live-line-layer", LayerPosition(null, null, it.styleLayers.size-1))
                    it.moveStyleLayer("full-360-layer", LayerPosition(null, null, it.styleLayers.size-1))
                    it.moveStyleLayer("MARKER_LAYER_ID", LayerPosition(null, null, it.styleLayers.size-1))
                    it.moveStyleLayer("CALLOUT_LAYER_ID", LayerPosition(null, null, it.styleLayers.size-1))
                    it.moveStyleLayer("circle-loc-layer", LayerPosition(null, null, it.styleLayers.size-1))
                    it.moveStyleLayer("search-results-layer", LayerPosition(null, null, it.styleLayers.size-1))
                    it.moveStyleLayer("tower-layer", LayerPosition(null, null, it.styleLayers.size-1))
                    it.moveStyleLayer("tower-callout-layer", LayerPosition(null, null, it.styleLayers.size-1))

                    // Empties the estimate circle source so no ring stays drawn after a reset.
                    val geoJsonSource = it.getSourceAs<GeoJsonSource>("circle-loc-source")
                    geoJsonSource?.featureCollection(FeatureCollection.fromFeatures(ArrayList()))
                    activity!!.confidenceTextDebug!!.text = "0"
                }
            }
        }
        intersectionMemory.clear()
        gridReset()
    }

    /**
     * Steps run in a fixed order: rays must exist before initGlobalsIfReset reads the first one,
     * and counts must be filled before confidence and centroid are derived. Any exception is
     * logged and the run ends without drawing.
     */
    suspend fun run() {
        try {
            linesStartLatLng = ArrayList()
            linesEndLatLng = ArrayList()
            // The grid uses gridSize rows and columns, read fresh on each run.
            splitCount = activity!!.gridSize
            localLogEntries.clear()
            localLogEntries.addAll(activity!!.filterLogs(activity!!.logEntries))
            getLineInformation()
            // With fewer than two rays there is nothing to intersect or compare, so the previous
            // drawing stays as it is.
            if (linesEndLatLng.size < 2) {
                return
            }
            initGlobalsIfReset()
            calculateAndDrawHeatMapGrid()
            drawEstimationCircles()
        }
        catch (e: Exception) {
            Timber.e("Run Heatmap exception: $e")
        }
    }

    /**
     * Returns the grid to its empty state; setting lastNumLines to 0 means the next run rescores
     * every ray into a freshly allocated counts array.
     */
    fun gridReset() {
        globalCentroidCount = 0
        globalCentroid = Point.fromLngLat(0.0, 0.0)
        gridCentroid = null
        gridActivationCounts = null
        confidenceReached = false
        lastNumLines = 0
        numIntersections = 0
        gridIntersections.clear()
        // Fills (gridSize + 1) squared zero points, more than the gridSize squared cells that are
        // indexed.
        for (i in 0..activity!!.gridSize) {
            for (j in 0..activity!!.gridSize) {
                gridIntersections.add(Point.fromLngLat(0.0, 0.0))
            }
        }
    }

    /**
     * Fills in whatever gridReset or construction left empty, seeding positions from the first
     * ray's start point; needs at least one ray.
     */
    private fun initGlobalsIfReset() {
        if (gridCenterPoint.latitude() == 0.0) {
            gridCenterPoint = Point.fromLngLat(linesStartLatLng[0].longitude(), linesStartLatLng[0].latitude())
        }
        if (globalCentroid.latitude() == 0.0) {
            globalCentroid = Point.fromLngLat(linesStartLatLng[0].longitude(), linesStartLatLng[0].latitude())
        }
        if (gridCentroid == null) {
            gridCentroid = Point.fromLngLat(linesStartLatLng[0].longitude(), linesStartLatLng[0].latitude())
        }
        if (gridActivationCounts == null) {
            gridActivationCounts = FloatArray(activity!!.gridSize + 1 + (activity!!.gridSize + 1) * (activity!!.gridSize + 1))
        }
        if (gridIntersections.size == 0) {
            for (i in 0..activity!!.gridSize) {
                for (j in 0..activity!!.gridSize) {
                    gridIntersections.add(Point.fromLngLat(0.0, 0.0))
                }
            }
        }
    }

    /**
     * Publishes the estimated location and draws the estimate rings. Once confidence is reached
     * the ring is green and the estimate is the grid centroid; before that the ring is red and the
     * estimate is drvDistantPoint, left unchanged if that is null.
     */
    private suspend fun drawEstimationCircles() {
        var circleColorString = RED_COLOR_STRING
        if (confidenceReached) {
            circleColorString = GREEN_COLOR_STRING
            gridCentroid?.let { centroid ->
                withContext(Dispatchers.Main) {
                    activity?.mapViewModel?.setEstimatedLocation(
                        Point.fromLngLat(
                            centroid.longitude(),
                            centroid.latitude()
                        )
                    )
                }
            }
        } else {
            activity?.drvDistantPoint?.let { averageCenterPoint ->
                withContext(Dispatchers.Main) {
                    activity?.mapViewModel?.setEstimatedLocation(
                        Point.fromLngLat(
                            averageCenterPoint.longitude(),
                            averageCenterPoint.latitude()
                        )
                    )
                }
            }
        }

        // gridCentroid is non-null here because initGlobalsIfReset ran earlier in run().
        val outerRing = getCirclePointsLngLat(gridCentroid!!, 500.0)
        val subPolygon = mutableListOf<List<Point>>()
        // The second ring of a GeoJSON polygon is a hole, so the feature is a band between the 50
        // and 500 radius rings rather than a filled disc.
        subPolygon.add(outerRing)
        subPolygon.add(getCirclePointsLngLat(gridCentroid!!, 50.0))

        val circlePolygon = Feature.fromGeometry(
            Polygon.fromLngLats(subPolygon)
        )
        circlePolygon.addStringProperty("circleColor", circleColorString)

        val distantPointRings = mutableListOf<List<Point>>()
        // Only live DOA sets drvDistantPoint; a loaded log draws the ring alone.
        activity!!.drvDistantPoint?.let { distantPointRings.add(getCirclePointsLngLat(it, 100.0)) }
        val distantPointCircle = Feature.fromGeometry(
            Polygon.fromLngLats(distantPointRings)
        )
        distantPointCircle.addStringProperty("circleColor", BLACK_COLOR_STRING)
        val circlesFeatureCollection = ArrayList<Feature>()
        circlesFeatureCollection.add(circlePolygon)
        if (distantPointRings.isNotEmpty()) circlesFeatureCollection.add(distantPointCircle)
        withContext(Dispatchers.Main) {
            buildCircleSource(circlesFeatureCollection)
        }
    }

    /**
     * Turns each log entry into a ray from the vehicle position along the vehicle heading plus the
     * measured radio bearing.
     */
    private fun getLineInformation() {
        for (logEntry in localLogEntries) {
            // The heading source follows the entry's mode; MANUAL uses one activity value for
            // every entry, and an unknown mode falls back to the GPS heading.
            var bearing: Float = when (logEntry.stationBearingMode) {
                "COMPASS" -> logEntry.compassBearing
                "GPS" -> logEntry.gpsBearing
                "MANUAL" -> activity!!.manualBearing
                else -> logEntry.gpsBearing
            }
            // The ray runs gridSize kilometres out; for example heading 90 plus radio bearing 45
            // points it toward bearing 135, southeast.
            val endPoint = destination(Point.fromLngLat(logEntry.longitude, logEntry.latitude),
                activity!!.gridSize.toDouble(), (bearing + logEntry.radioBearing).toDouble(), TurfConstants.UNIT_KILOMETERS)
            linesStartLatLng.add(Point.fromLngLat(logEntry.longitude, logEntry.latitude))
            linesEndLatLng.add(Point.fromLngLat(endPoint.longitude(), endPoint.latitude()))
        }
    }
    /**
     * Moves the grid to the vehicle and wipes all counts when the vehicle is more than a quarter
     * of detectLength kilometres from the current centre, or when forced; with detectLength 10 the
     * limit is 2.5 km.
     */
    fun checkAndUpdateGridCenter(vehicleLocation: Point, force: Boolean) {
        if (distance(
                vehicleLocation,
                Point.fromLngLat(
                    gridCenter.longitude(),
                    gridCenter.latitude()
                ), TurfConstants.UNIT_KILOMETERS) > 0.5 * activity!!.detectLength / 2.0 || force) {
            gridCenter = Point.fromLngLat(vehicleLocation.longitude(), vehicleLocation.latitude())
            gridReset()
        }
    }

    /**
     * Lays out the grid around gridCenterPoint, scores new rays with the chosen method, then
     * derives confidence, the bitmap and the centroid in that order, since the later steps depend
     * on countMAX.
     */
    private suspend fun calculateAndDrawHeatMapGrid () {
        // Going the diagonal of a half-side toward bearing -135 puts the origin about
        // (detectLength + 1) / 2 kilometres south and the same distance west of the centre.
        val lowerLeftCorner = destination(
            Point.fromLngLat(
                gridCenterPoint.longitude(),
                gridCenterPoint.latitude()
            ),
            sqrt(((activity!!.detectLength + 1) / 2.0).pow(2.0) + ((activity!!.detectLength + 1) / 2.0).pow(2.0)),
            -135.0,
            TurfConstants.UNIT_KILOMETERS
        )
        startLatitude = lowerLeftCorner.latitude()
        startLongitude = lowerLeftCorner.longitude()
        // One cell side measured from the origin gives the degree spans; abs makes the direction
        // of measurement irrelevant.
        val southCellPoint = destination(
            lowerLeftCorner,
            ((activity!!.detectLength + 1) / activity!!.gridSize).toDouble(),
            180.0,
            TurfConstants.UNIT_KILOMETERS
        )
        spaLat = abs(southCellPoint.latitude() - lowerLeftCorner.latitude())
        val eastCellPoint = destination(
            lowerLeftCorner,
            ((activity!!.detectLength + 1) / activity!!.gridSize).toDouble(),
            90.0,
            TurfConstants.UNIT_KILOMETERS
        )
        spaLng = abs(eastCellPoint.longitude() - lowerLeftCorner.longitude())
        intersections.clear()
        val num_grids = splitCount
        var gridEstimationMethod = activity!!.gridEstimationMode
        // FULL360 needs per-degree DOA data, so when the first entry has none the grid is scored
        // by intersections instead.
        if (localLogEntries[0].doaArray.size == 0 && gridEstimationMethod == MainActivity.GridEstimationMethod.FULL360) {
            gridEstimationMethod = MainActivity.GridEstimationMethod.INTERSECTION
        }
        when(gridEstimationMethod) {
            MainActivity.GridEstimationMethod.RAYTRACE -> doBresenham(num_grids, startLatitude, spaLat, startLongitude, spaLng)
            MainActivity.GridEstimationMethod.INTERSECTION -> doGridIntersection(num_grids, startLatitude, spaLat, startLongitude, spaLng)
            else -> full360(num_grids, startLatitude, spaLat, startLongitude, spaLng)
        }
        calculateLocationConfidenceLevel(num_grids)
        calculateAndPlotGrid(startLatitude, spaLat, startLongitude, spaLng, num_grids)
        findGridCentroid(startLatitude, spaLat, startLongitude, spaLng)
    }


    /**
     * Finds the peak cell and turns its count into progress and a confidence flag; for example a
     * peak of 15 with 30 required activations shows 50%.
     */
    private suspend fun calculateLocationConfidenceLevel(numGrids: Int) {
        countMAX = 0f
        val gridActivationCounts =
            if (this.gridActivationCounts == null) FloatArray(activity!!.gridSize + 1 + (activity!!.gridSize + 1) * (activity!!.gridSize + 1)) else this.gridActivationCounts
        var ind_MAX = 0
        // Scanning an all-zero fallback array leaves countMAX at 0.
        for (ii in gridActivationCounts!!.indices) {
            if (gridActivationCounts[ii] > countMAX) {
                countMAX = gridActivationCounts[ii]
                ind_MAX = ii
            }
        }
        posI_MAX = floor(ind_MAX / numGrids.toDouble()).toInt()
        posJ_MAX = ind_MAX - numGrids * posI_MAX
        timeAdjustedCountMax = countMAX.toDouble()
        withContext(Dispatchers.Main) {
            activity!!.confidenceProgressBar!!.progress = (timeAdjustedCountMax / activity!!.num_activations_required * 100).toInt()
            activity!!.confidenceTextDebug!!.visibility = View.INVISIBLE
        }
        // In Auto mode confidence needs the peak to reach the required count; Grid Centroid mode
        // always counts as confident, and any other mode never does.
        confidenceReached =
            if (timeAdjustedCountMax >= activity!!.num_activations_required && activity!!.estimateModeState == "Auto") true else activity!!.estimateModeState == "Grid Centroid"
    }

    /**
     * Averages the centres of cells whose score is near the peak, weighting each by its normalised
     * value plus one.
     */
    private fun findGridCentroid(startLatitude: Double, spaLat: Double, startLongitude: Double, spaLng: Double) {
        var gridEstimateI = 0.0
        var gridEstimateJ = 0.0
        var intersectionCount = 0.0
        for (i in 0 until splitCount) {
            for (j in 0 until splitCount) {
                val index = i * splitCount + j
                // Counts are normalised by the peak and raised to the fifth power, so the 0.975
                // cut keeps only cells within about 0.5% of countMAX. If countMAX is 0, 0/0 is
                // NaN, no cell passes and the centroid keeps its last value.
                val colorVal = ((gridActivationCounts?:FloatArray(activity!!.gridSize + 1 + (activity!!.gridSize + 1) * (activity!!.gridSize + 1)))[index] / countMAX).toDouble().pow(5.0).toFloat().toDouble()
                if (colorVal > .975) {
                    // Row i spans startLatitude + i * spaLat to startLatitude + (i + 1) * spaLat,
                    // so with start 10.0, spaLat 0.01 and i = 2 the centre is 10.025.
                    val lineEndLatitude = startLatitude + (i + 1) * spaLat - spaLat / 2.0
                    val lineEndLongitude = startLongitude + (j + 1) * spaLng - spaLng / 2.0
                    intersections.add(Point.fromLngLat(lineEndLongitude, lineEndLatitude))
                    val weight = colorVal + 1
                    intersectionCount += weight
                    // Incremental weighted mean: each point pulls the estimate toward it by its
                    // weight over the total so far, the same result as summing and dividing at the
                    // end.
                    val nextWeight = weight / intersectionCount
                    gridEstimateI += (lineEndLatitude - gridEstimateI) * nextWeight
                    gridEstimateJ += nextWeight * (lineEndLongitude - gridEstimateJ)
                }
            }
        }
        if (intersectionCount > 0) gridCentroid = Point.fromLngLat(gridEstimateJ, gridEstimateI)
    }

    /**
     * Suspends until the bitmap is built on the IO dispatcher, so findGridCentroid runs only after
     * it.
     */
    private suspend fun calculateAndPlotGrid(startLatitude: Double, spaLat: Double, startLongitude: Double, spaLng: Double, num_grids: Int) {
        withContext(Dispatchers.IO) {
            buildGridBitmap(num_grids, startLongitude, startLatitude, spaLng, spaLat)
        }
    }

    /**
     * Pairs each ray not yet scored with every earlier ray, so across runs each pair is
     * intersected once; ray i adds i new pairs.
     */
    private fun doGridIntersection(num_grids: Int, startLatitude: Double, spaLat: Double, startLongitude: Double, spaLng: Double) {
        var i = lastNumLines
        while (i < linesStartLatLng.size) {
            for (j in 0 until i) {
                val offset = (i - 1) * i / 2
                val intersectionCoordinate = intersection(
                    linesStartLatLng[i],
                    linesEndLatLng[i],
                    linesStartLatLng[j],
                    linesEndLatLng[j])
                // The third component flags a usable crossing; only those update the global mean
                // and the grid.
                if (intersectionCoordinate.third) {
                    // The count is incremented before averaging, so at count 1 the mean is (seed +
                    // point) / 2, and the seed weighs as one sample.
                    globalCentroidCount++
                    globalCentroid = Point.fromLngLat(
                        1.0 / (globalCentroidCount+1.0) * (globalCentroidCount * globalCentroid.longitude() + intersectionCoordinate.first.longitude()),
                        1.0 / (globalCentroidCount+1.0) * (globalCentroidCount * globalCentroid.latitude() + intersectionCoordinate.first.latitude())
                    )

                    // toInt truncates toward zero, so a point less than one cell south or west of
                    // the origin gives index 0 and lands in the first row or column.
                    val i_val = ((intersectionCoordinate.first.latitude() - startLatitude)/spaLat).toInt()
                    val j_val = ((intersectionCoordinate.first.longitude() - startLongitude)/spaLng).toInt()
                    // Points outside the grid still shift globalCentroid but add no cell count.
                    if (j_val in 0 until num_grids && i_val < num_grids && i_val >= 0) {
                        gridIntersections[i_val * num_grids + j_val] = intersectionCoordinate.first
                        val counts = gridActivationCounts
                            ?: FloatArray(activity!!.gridSize + 1 + (activity!!.gridSize + 1) * (activity!!.gridSize + 1))
                        counts[i_val * num_grids + j_val] = counts[i_val * num_grids + j_val] + 1
                    }
                }
            }
            i++
        }
        lastNumLines = linesStartLatLng.size
    }

    /**
     * Scores each log entry's 360-degree DOA pattern against the bearing to every cell and adds
     * the sums to the counts.
     */
    private fun full360(num_grids: Int, startLatitude: Double, spaLat: Double, startLongitude: Double, spaLng: Double) {
        val startFull360Time = System.currentTimeMillis()
        loadProgress = 0
        activity!!.runOnUiThread {
            activity!!.confidenceProgressBar!!.progress = loadProgress
        }
        var toPlotC: FloatArray
        val gridActivationLength = activity!!.gridSize + activity!!.gridSize * activity!!.gridSize
        // A large first batch is split across parallel coroutines
        if (lastNumLines == 0 && localLogEntries.size > 128) {
            // A first batch over 128 entries is cut into 32 slices of size / 32 entries each; 200
            // entries give 6.25 per slice.
            val numElementsPerThread = 32
            val plotResults: MutableList<Deferred<FloatArray>> = ArrayList()
            // runBlocking holds the calling thread until every slice has been awaited and merged.
            runBlocking(Dispatchers.Default) {
                val splitSize: Float = localLogEntries.size.toFloat() / numElementsPerThread
                for (i in 0 until numElementsPerThread) {
                    plotResults.add(async {
                        full360Slice(splitSize, i, num_grids, startLatitude, spaLat, startLongitude, spaLng)
                    })
                }
                for (i in 0 until numElementsPerThread) {
                    val res: FloatArray = plotResults[i].await()
                    // Results are merged in slice order after each await, so the counts are
                    // updated from this single coroutine.
                    for (gridID in 0 until gridActivationLength) {
                        val counts = gridActivationCounts
                            ?: FloatArray(activity!!.gridSize + 1 + (activity!!.gridSize + 1) * (activity!!.gridSize + 1))
                        counts[gridID] += res[gridID]
                    }
                }
            }
        } else {
            // Later runs score only entries from lastNumLines onward, relying on one ray per
            // entry.
            toPlotC = cartesianToRadial(
                lastNumLines,
                localLogEntries.size,
                num_grids,
                startLatitude,
                spaLat,
                startLongitude,
                spaLng
            )
            for (i in 0 until gridActivationLength) {
                val counts = gridActivationCounts
                    ?: FloatArray(activity!!.gridSize + 1 + (activity!!.gridSize + 1) * (activity!!.gridSize + 1))
                counts[i] = counts[i] + toPlotC[i]
            }
        }
        // Both branches end by marking every current ray as scored.
        lastNumLines = linesStartLatLng.size
        Timber.d("Testing: Full360 takes ${System.currentTimeMillis() - startFull360Time}")
    }

    /**
     * Converts each vehicle position in start until end to fractional cell units, then for every
     * cell adds the DOA value at the angle between the heading and the bearing to that cell's
     * centre.
     */
    internal fun cartesianToRadial(start: Int, end: Int, num_grids: Int, gridStartLatitude: Double, spaLat: Double,
                          gridStartLongitude: Double, spaLng: Double): FloatArray {
        var i: Int
        val toPlot =
            FloatArray(activity!!.gridSize + activity!!.gridSize * activity!!.gridSize)
        i = 0
        while (i < activity!!.gridSize + activity!!.gridSize * activity!!.gridSize) {
            toPlot[i] = 0f
            i++
        }
        i = start
        while (i < end) {
            // Progress advances per entry as a share of all entries and is posted to the UI thread
            // each time.
            val progress = (loadProgress++.toFloat() / localLogEntries.size * 100).toInt()
            activity!!.runOnUiThread {
                activity!!.confidenceProgressBar!!.progress = progress
            }
            val currentVehicleLatitude: Double = localLogEntries[i].latitude
            val currentVehicleLongitude: Double = localLogEntries[i].longitude
            val currentVehicleLatitudeB: Double = (currentVehicleLatitude - gridStartLatitude)/spaLat
            val currentVehicleLongitudeB: Double = (currentVehicleLongitude - gridStartLongitude)/spaLng
            val bearing: Float = when (localLogEntries[i].stationBearingMode) {
                "GPS" -> localLogEntries[i].gpsBearing
                "COMPASS" -> localLogEntries[i].compassBearing
                "MANUAL" -> activity!!.manualBearing
                else -> localLogEntries[i].gpsBearing
            }
            // Adding 360 keeps the difference positive before the modulo for headings from 0 to
            // 360.
            val theta = bearing.toDouble() + 360
            var dx: Double
            var dy: Double
            val toCompare: FloatArray = localLogEntries[i].doaArray
            for (jj in 0 until num_grids) {
                for (kk in 0 until num_grids) {
                    dx = (kk + .5) - currentVehicleLongitudeB
                    dy = (jj + .5) - currentVehicleLatitudeB
                    // atan2(dx, dy) is the compass bearing from vehicle to cell centre. With
                    // heading 90, a cell due north gives (450 - 0) % 360 = 90 and a cell due east
                    // gives (450 - 90) % 360 = 0, so doaArray needs entries 0 to 359.
                    val angle: Long = ((theta - Math.atan2(dx, dy) * (180 / Math.PI)) % 360.0).toLong()
                    toPlot[jj * num_grids + kk] =
                        toPlot[jj * num_grids + kk] + toCompare[angle.toInt()]
                }
            }
            i++
        }
        return toPlot
    }


    /**
     * Traces each new ray across the grid and adds 10 to every cell it passes through.
     */
    private fun doBresenham(num_grids: Int, startLatitude: Double, spaLat: Double, startLongitude: Double, spaLng: Double) {
        // Whole-grid spans in degrees, spaLat or spaLng times num_grids, used to scale ray ends
        // into cell units.
        val lat_searchdist = (startLatitude + spaLat*num_grids) - startLatitude
        val long_searchdist =  (startLongitude + spaLng*num_grids) - startLongitude
        var k =0
        while (k < linesStartLatLng.size) {
            if (lastNumLines > k) {
                k++
                continue
            }
            // A point at the grid origin maps to 0 and one at the far edge to num_grids, so
            // fractional values locate the cell.
            val p1y: Double = num_grids * ((linesStartLatLng[k].latitude() - startLatitude)/lat_searchdist)
            val p1x: Double = num_grids * ((linesStartLatLng[k].longitude() - startLongitude)/long_searchdist)
            val p2y: Double = num_grids * ((linesEndLatLng[k].latitude() - startLatitude)/lat_searchdist)
            val p2x: Double = num_grids * ((linesEndLatLng[k].longitude() - startLongitude)/long_searchdist)
            val coordinateList =
                raytrace(p1y, p1x, p2y, p2x)
            for (kk in coordinateList.indices) {
                // Element 0 of each pair is used as the row and element 1 as the column; cells
                // outside the grid are skipped.
                val y: Int = coordinateList[kk][1] + num_grids * coordinateList[kk][0]
                if (coordinateList[kk][1] < num_grids && coordinateList[kk][1] >= 0 && coordinateList[kk][0] < num_grids && coordinateList[kk][0] >= 0) {
                    val counts = gridActivationCounts
                        ?: FloatArray(activity!!.gridSize + 1 + (activity!!.gridSize + 1) * (activity!!.gridSize + 1))
                    counts[y] = counts[y] + 10
                }
            }
            k++
        }
        lastNumLines = linesStartLatLng.size
    }
}
