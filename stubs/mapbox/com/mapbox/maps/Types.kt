// Stand-in for the Mapbox Maps SDK (not served by any registry here): camera, screen, query, image and offline value types.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.bindgen.Expected
import com.mapbox.common.TilesetDescriptor
import com.mapbox.common.MapboxOptions
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.expressions.generated.Expression

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

data class ScreenCoordinate(val x: Double, val y: Double)

data class ScreenBox(val min: ScreenCoordinate, val max: ScreenCoordinate)

data class CoordinateBounds(val southwest: Point, val northeast: Point) {
    fun northwest(): Point = Point.fromLngLat(southwest.longitude(), northeast.latitude())
    fun southeast(): Point = Point.fromLngLat(northeast.longitude(), southwest.latitude())
}

data class CameraState(val center: Point, val padding: EdgeInsets, val zoom: Double, val bearing: Double, val pitch: Double)

fun CameraState.toCameraOptions(): CameraOptions =
    CameraOptions.Builder().center(center).padding(padding).zoom(zoom).bearing(bearing).pitch(pitch).build()

/** Unset (null) fields leave that part of the camera as it is. */
class CameraOptions private constructor(
    val center: Point?,
    val padding: EdgeInsets?,
    val zoom: Double?,
    val bearing: Double?,
    val pitch: Double?
) {
    class Builder {
        private var center: Point? = null
        private var padding: EdgeInsets? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null

        fun center(center: Point?) = apply { this.center = center }
        fun padding(padding: EdgeInsets?) = apply { this.padding = padding }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, padding, zoom, bearing, pitch)
    }
}

data class CameraBounds(val bounds: CoordinateBounds, val maxZoom: Double, val minZoom: Double)

class CameraBoundsOptions private constructor(val bounds: CoordinateBounds?, val maxZoom: Double?, val minZoom: Double?) {
    class Builder {
        private var bounds: CoordinateBounds? = null
        private var maxZoom: Double? = null
        private var minZoom: Double? = null

        fun bounds(bounds: CoordinateBounds?) = apply { this.bounds = bounds }
        fun maxZoom(maxZoom: Double?) = apply { this.maxZoom = maxZoom }
        fun minZoom(minZoom: Double?) = apply { this.minZoom = minZoom }
        fun build() = CameraBoundsOptions(bounds, maxZoom, minZoom)
    }
}

/** A ScreenBox or a ScreenCoordinate to query features at. */
class RenderedQueryGeometry private constructor(val screenBox: ScreenBox?, val screenCoordinate: ScreenCoordinate?) {
    companion object {
        @JvmStatic fun valueOf(screenBox: ScreenBox) = RenderedQueryGeometry(screenBox, null)
        @JvmStatic fun valueOf(screenCoordinate: ScreenCoordinate) = RenderedQueryGeometry(null, screenCoordinate)
    }
}

/** The filter is kept but not evaluated. */
data class RenderedQueryOptions(val layerIds: List<String>?, val filter: Expression?)

data class QueriedFeature(val feature: Feature, val source: String, val sourceLayer: String?)

data class QueriedRenderedFeature(val queriedFeature: QueriedFeature, val layers: List<String>)

fun interface QueryRenderedFeaturesCallback {
    fun run(features: Expected<String, List<QueriedRenderedFeature>>)
}

class ImageHolder private constructor(val drawableId: Int?, val bitmap: Bitmap?) {
    companion object {
        @JvmStatic fun from(drawableId: Int) = ImageHolder(drawableId, null)
        @JvmStatic fun from(bitmap: Bitmap) = ImageHolder(null, bitmap)
    }
}

enum class TileStoreUsageMode { DISABLED, READ_ONLY, READ_AND_UPDATE }

object MapboxMapsOptions {
    var tileStoreUsageMode: TileStoreUsageMode = TileStoreUsageMode.READ_ONLY
}

val MapboxOptions.mapsOptions: MapboxMapsOptions get() = MapboxMapsOptions

class TilesetDescriptorOptions private constructor(val styleURI: String?, val minZoom: Byte, val maxZoom: Byte, val pixelRatio: Float) {
    class Builder {
        private var styleURI: String? = null
        private var minZoom: Byte = 0
        private var maxZoom: Byte = 16
        private var pixelRatio = 1f

        fun styleURI(styleURI: String) = apply { this.styleURI = styleURI }
        fun minZoom(minZoom: Byte) = apply { this.minZoom = minZoom }
        fun maxZoom(maxZoom: Byte) = apply { this.maxZoom = maxZoom }
        fun pixelRatio(pixelRatio: Float) = apply { this.pixelRatio = pixelRatio }
        fun build() = TilesetDescriptorOptions(styleURI, minZoom, maxZoom, pixelRatio)
    }
}

class OfflineManager {
    fun createTilesetDescriptor(options: TilesetDescriptorOptions) =
        TilesetDescriptor(options.styleURI, options.minZoom.toInt(), options.maxZoom.toInt(), options.pixelRatio)
}
