// Stand-in for Mapbox common (not served by any registry here): options, Cancelable and a TileStore that counts the tiles of a region without fetching them.
package com.mapbox.common

import android.os.Handler
import android.os.Looper
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.bindgen.Value
import com.mapbox.geojson.CoordinateContainer
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.GeometryCollection
import com.mapbox.geojson.Point
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

object MapboxOptions {
    var accessToken: String = ""
}

fun interface Cancelable {
    fun cancel()
}

enum class NetworkRestriction { NONE, DISALLOW_EXPENSIVE, DISALLOW_ALL }

enum class TileRegionErrorType { CANCELED, DOES_NOT_EXIST, TILESET_DESCRIPTOR, DISK_FULL, OTHER, TILE_COUNT_EXCEEDED }

data class TileRegionError(val type: TileRegionErrorType, val message: String)

/** What to load: the zoom range of one style's tiles (made by OfflineManager.createTilesetDescriptor). */
class TilesetDescriptor(val styleURI: String?, val minZoom: Int, val maxZoom: Int, val pixelRatio: Float)

data class TileRegion(
    val id: String,
    val requiredResourceCount: Long,
    val completedResourceCount: Long,
    val completedResourceSize: Long
)

/** Sizes stay 0: no tile content is fetched. */
data class TileRegionLoadProgress(
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long
)

class TileRegionLoadOptions private constructor(
    val geometry: Geometry?,
    val descriptors: List<TilesetDescriptor>,
    val metadata: Value?,
    val acceptExpired: Boolean,
    val networkRestriction: NetworkRestriction
) {
    class Builder {
        private var geometry: Geometry? = null
        private var descriptors: List<TilesetDescriptor> = emptyList()
        private var metadata: Value? = null
        private var acceptExpired = false
        private var networkRestriction = NetworkRestriction.NONE

        fun geometry(geometry: Geometry?) = apply { this.geometry = geometry }
        fun descriptors(descriptors: List<TilesetDescriptor>) = apply { this.descriptors = descriptors }
        fun metadata(metadata: Value) = apply { this.metadata = metadata }
        fun acceptExpired(acceptExpired: Boolean) = apply { this.acceptExpired = acceptExpired }
        fun networkRestriction(networkRestriction: NetworkRestriction) = apply { this.networkRestriction = networkRestriction }
        fun build() = TileRegionLoadOptions(geometry, descriptors, metadata, acceptExpired, networkRestriction)
    }
}

fun interface TileRegionLoadProgressCallback {
    fun run(progress: TileRegionLoadProgress)
}

fun interface TileRegionCallback {
    fun run(region: Expected<TileRegionError, TileRegion>)
}

fun interface TileRegionsCallback {
    fun run(regions: Expected<TileRegionError, List<TileRegion>>)
}

/**
 * Keeps the finished regions. A load counts the XYZ tiles covering the region's bounding box at
 * each zoom of each descriptor, then reports one progress step per zoom level through the main
 * looper, so a cancel between steps ends the load with a CANCELED error.
 */
class TileStore private constructor() {
    private val regions = LinkedHashMap<String, TileRegion>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun loadTileRegion(
        id: String,
        loadOptions: TileRegionLoadOptions,
        onProgress: TileRegionLoadProgressCallback,
        callback: TileRegionCallback
    ): Cancelable {
        val canceled = AtomicBoolean(false)
        val points = geometryPoints(loadOptions.geometry)
        if (points.isEmpty() || loadOptions.descriptors.isEmpty()) {
            handler.post { callback.run(ExpectedFactory.createError(TileRegionError(TileRegionErrorType.DOES_NOT_EXIST, "No geometry or descriptors for $id"))) }
            return Cancelable { canceled.set(true) }
        }
        val zoomCounts = loadOptions.descriptors.flatMap { d -> (d.minZoom..d.maxZoom).map { tileCount(points, it) } }
        val required = zoomCounts.sum()
        handler.post(object : Runnable {
            var step = 0
            var completed = 0L
            override fun run() {
                when {
                    canceled.get() -> callback.run(ExpectedFactory.createError(TileRegionError(TileRegionErrorType.CANCELED, "Load of $id canceled")))
                    step < zoomCounts.size -> {
                        completed += zoomCounts[step++]
                        onProgress.run(TileRegionLoadProgress(completed, 0, required))
                        handler.post(this)
                    }
                    else -> {
                        val region = TileRegion(id, required, completed, 0)
                        synchronized(regions) { regions[id] = region }
                        callback.run(ExpectedFactory.createValue(region))
                    }
                }
            }
        })
        return Cancelable { canceled.set(true) }
    }

    /**
     * The callback runs before this method returns, on the caller's thread, whereas the SDK's
     * TileStore answers asynchronously.
     */
    fun getAllTileRegions(callback: TileRegionsCallback) {
        callback.run(ExpectedFactory.createValue(synchronized(regions) { regions.values.toList() }))
    }

    fun removeTileRegion(id: String) {
        synchronized(regions) { regions.remove(id) }
    }

    companion object {
        private val default by lazy { TileStore() }

        /** The one store at the default location. */
        @JvmStatic fun create(): TileStore = default

        private fun tileCount(points: List<Point>, zoom: Int): Long {
            val n = 1 shl zoom
            val xs = points.map { floor((it.longitude() + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1) }
            val ys = points.map {
                val lat = it.latitude().coerceIn(-85.0511287798, 85.0511287798) * PI / 180.0
                floor((1.0 - ln(tan(lat) + 1.0 / cos(lat)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
            }
            return (xs.max() - xs.min() + 1).toLong() * (ys.max() - ys.min() + 1)
        }
    }
}

/** Every position of a geometry (used for region bounds and rendered-feature queries). */
internal fun geometryPoints(geometry: Geometry?): List<Point> = when (geometry) {
    is Point -> listOf(geometry)
    is GeometryCollection -> geometry.geometries().flatMap { geometryPoints(it) }
    is CoordinateContainer<*> -> flattenPoints(geometry.coordinates())
    else -> emptyList()
}

private fun flattenPoints(value: Any?): List<Point> = when (value) {
    is Point -> listOf(value)
    is List<*> -> value.flatMap { flattenPoints(it) }
    else -> emptyList()
}
