// Stand-in for the Mapbox Maps SDK (not served by any registry here): MapboxMap, which keeps the style and the camera and projects with Web Mercator.
package com.mapbox.maps

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.bindgen.None
import com.mapbox.common.Cancelable
import com.mapbox.common.geometryPoints
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Styles load at once and call back synchronously. Camera changes apply immediately. Screen
 * pixels come from one Web Mercator projection of the camera (a 512 * 2^zoom px world, the camera
 * centre at the middle of the MapView, bearing rotates, pitch is ignored).
 */
class MapboxMap internal constructor(internal val mapView: MapView) {
    @Volatile private var currentStyle: Style? = null
    private val pendingStyleCallbacks = mutableListOf<Style.OnStyleLoaded>()
    @Volatile private var camera = CameraState(Point.fromLngLat(0.0, 0.0), EdgeInsets(0.0, 0.0, 0.0, 0.0), 0.0, 0.0, 0.0)
    @Volatile private var cameraBounds = CameraBounds(CoordinateBounds(Point.fromLngLat(-180.0, -90.0), Point.fromLngLat(180.0, 90.0)), 25.5, 0.0)

    val cameraState: CameraState get() = camera
    val bounds: CameraBounds get() = cameraBounds

    @get:JvmName("style")
    val style: Style? get() = currentStyle

    val styleDeprecated: Style? get() = currentStyle

    fun getStyle(): Style? = currentStyle

    /** Calls back now if a style is loaded, else once one is. */
    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        val style = synchronized(pendingStyleCallbacks) {
            currentStyle.also { if (it == null) pendingStyleCallbacks.add(onStyleLoaded) }
        }
        style?.let { onStyleLoaded.onStyleLoaded(it) }
    }

    /** A new style replaces all sources, layers and images. */
    fun loadStyle(style: String, onStyleLoaded: Style.OnStyleLoaded? = null) {
        // Any string becomes a loaded Style at once and both callbacks run before this method
        // returns, whereas the SDK fetches and parses the style asynchronously and calls back only
        // once it has loaded.
        val loaded = Style(style)
        val pending = synchronized(pendingStyleCallbacks) {
            currentStyle = loaded
            pendingStyleCallbacks.toList().also { pendingStyleCallbacks.clear() }
        }
        onStyleLoaded?.onStyleLoaded(loaded)
        pending.forEach { it.onStyleLoaded(loaded) }
    }

    // The app hands on its LiveData<String?> value as it is.
    fun loadStyleUri(styleUri: String?, onStyleLoaded: Style.OnStyleLoaded? = null) = loadStyle(styleUri.orEmpty(), onStyleLoaded)

    fun setCamera(cameraOptions: CameraOptions) {
        val c = camera
        camera = CameraState(
            cameraOptions.center ?: c.center,
            cameraOptions.padding ?: c.padding,
            (cameraOptions.zoom ?: c.zoom).coerceIn(cameraBounds.minZoom, cameraBounds.maxZoom),
            cameraOptions.bearing ?: c.bearing,
            cameraOptions.pitch ?: c.pitch
        )
    }

    fun setBounds(options: CameraBoundsOptions): Expected<String, None> {
        val b = cameraBounds
        cameraBounds = CameraBounds(options.bounds ?: b.bounds, options.maxZoom ?: b.maxZoom, options.minZoom ?: b.minZoom)
        setCamera(CameraOptions.Builder().build())
        return ExpectedFactory.createNone()
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate = camera.let { toScreen(coordinate, it.center, it.zoom, it.bearing) }

    fun coordinateForPixel(pixel: ScreenCoordinate): Point = camera.let { fromScreen(pixel, it.center, it.zoom, it.bearing) }

    /** The smallest lng/lat box that holds the view's four corners under the given camera. */
    fun coordinateBoundsForCamera(camera: CameraOptions): CoordinateBounds {
        val c = this.camera
        val (w, h) = viewSize()
        val corners = listOf(ScreenCoordinate(0.0, 0.0), ScreenCoordinate(w, 0.0), ScreenCoordinate(0.0, h), ScreenCoordinate(w, h))
            .map { fromScreen(it, camera.center ?: c.center, camera.zoom ?: c.zoom, camera.bearing ?: c.bearing) }
        return CoordinateBounds(
            Point.fromLngLat(corners.minOf { it.longitude() }, corners.minOf { it.latitude() }),
            Point.fromLngLat(corners.maxOf { it.longitude() }, corners.maxOf { it.latitude() })
        )
    }

    /** The camera that fits the coordinates into the view less the padding, at the given bearing. */
    fun cameraForCoordinates(coordinates: List<Point>, padding: EdgeInsets? = null, bearing: Double? = null, pitch: Double? = null): CameraOptions {
        if (coordinates.isEmpty()) return camera.toCameraOptions()
        val b = (bearing ?: camera.bearing) * PI / 180.0
        val pad = padding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
        val rotated = coordinates.map { p -> project(p, 0.0).let { doubleArrayOf(it[0] * cos(b) + it[1] * sin(b), -it[0] * sin(b) + it[1] * cos(b)) } }
        val minX = rotated.minOf { it[0] }
        val maxX = rotated.maxOf { it[0] }
        val minY = rotated.minOf { it[1] }
        val maxY = rotated.maxOf { it[1] }
        val (w, h) = viewSize()
        val scale = min(max(1.0, w - pad.left - pad.right) / (maxX - minX), max(1.0, h - pad.top - pad.bottom) / (maxY - minY))
        val zoom = log2(scale).coerceIn(cameraBounds.minZoom, cameraBounds.maxZoom)
        val s = 2.0.pow(zoom)
        // The box's middle goes to the middle of the padded area.
        val x = (minX + maxX) / 2 - (pad.left - pad.right) / 2 / s
        val y = (minY + maxY) / 2 - (pad.top - pad.bottom) / 2 / s
        val center = unproject(x * cos(b) - y * sin(b), x * sin(b) + y * cos(b), 0.0)
        return CameraOptions.Builder().center(center).padding(padding).zoom(zoom).bearing(bearing ?: camera.bearing).pitch(pitch ?: camera.pitch).build()
    }

    /**
     * Finds, in the queried layers that are not hidden, the features of their GeoJSON sources
     * with any point inside the box (or within 1 px of the coordinate) that pass the layer's
     * filter. Calls back at once.
     */
    fun queryRenderedFeatures(geometry: RenderedQueryGeometry, options: RenderedQueryOptions, callback: QueryRenderedFeaturesCallback): Cancelable {
        val style = currentStyle
        if (style == null) {
            callback.run(ExpectedFactory.createError("Style is not loaded"))
            return Cancelable {}
        }
        val box = geometry.screenBox
            ?: geometry.screenCoordinate!!.let { ScreenBox(ScreenCoordinate(it.x - 1, it.y - 1), ScreenCoordinate(it.x + 1, it.y + 1)) }
        val found = style.layers
            .filter { (options.layerIds == null || it.layerId in options.layerIds) && it.visibility != Visibility.NONE }
            .flatMap { layer ->
                val source = style.sources[layer.sourceId] as? GeoJsonSource
                val filter = layer.properties["filter"] as Expression?
                source?.featureCollection?.features().orEmpty()
                    .filter { feature -> filter == null || filter.evaluate(feature) == true }
                    .filter { feature ->
                        geometryPoints(feature.geometry()).any { point ->
                            pixelForCoordinate(point).let { it.x in box.min.x..box.max.x && it.y in box.min.y..box.max.y }
                        }
                    }
                    .map { QueriedRenderedFeature(QueriedFeature(it, source!!.sourceId, null), listOf(layer.layerId)) }
            }
        callback.run(ExpectedFactory.createValue(found))
        return Cancelable {}
    }

    private fun viewSize(): Pair<Double, Double> =
        if (mapView.width > 0 && mapView.height > 0) Pair(mapView.width.toDouble(), mapView.height.toDouble())
        else Pair(DEFAULT_WIDTH, DEFAULT_HEIGHT)

    private fun toScreen(p: Point, center: Point, zoom: Double, bearing: Double): ScreenCoordinate {
        val (w, h) = viewSize()
        val pc = project(center, zoom)
        val pp = project(p, zoom)
        val dx = pp[0] - pc[0]
        val dy = pp[1] - pc[1]
        val b = bearing * PI / 180.0
        return ScreenCoordinate(w / 2 + dx * cos(b) + dy * sin(b), h / 2 - dx * sin(b) + dy * cos(b))
    }

    private fun fromScreen(s: ScreenCoordinate, center: Point, zoom: Double, bearing: Double): Point {
        val (w, h) = viewSize()
        val pc = project(center, zoom)
        val x = s.x - w / 2
        val y = s.y - h / 2
        val b = bearing * PI / 180.0
        return unproject(pc[0] + x * cos(b) - y * sin(b), pc[1] + x * sin(b) + y * cos(b), zoom)
    }

    private companion object {
        const val DEFAULT_WIDTH = 1080.0
        const val DEFAULT_HEIGHT = 1920.0
        const val MAX_LATITUDE = 85.0511287798

        fun project(p: Point, zoom: Double): DoubleArray {
            val size = 512.0 * 2.0.pow(zoom)
            val s = sin(p.latitude().coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180.0)
            return doubleArrayOf((p.longitude() + 180.0) / 360.0 * size, (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * size)
        }

        fun unproject(x: Double, y: Double, zoom: Double): Point {
            val size = 512.0 * 2.0.pow(zoom)
            return Point.fromLngLat(x / size * 360.0 - 180.0, atan(sinh(PI - 2 * PI * y / size)) * 180.0 / PI)
        }
    }
}
