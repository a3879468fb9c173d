// Stand-in for the Mapbox Maps SDK style extension (not served by any registry here): GeoJSON and image sources that keep their data.
package com.mapbox.maps.extension.style.sources.generated

import android.graphics.Bitmap
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource private constructor(builder: Builder) : Source(builder.sourceId) {
    /** The data as last set by featureCollection(), feature() or data(). */
    @Volatile var featureCollection: FeatureCollection? = builder.featureCollection
        private set

    /**
     * Kept only: unlike in the SDK, no points are ever grouped into clusters.
     */
    val cluster: Boolean = builder.cluster

    fun featureCollection(value: FeatureCollection): GeoJsonSource = apply { featureCollection = value }

    fun feature(value: Feature): GeoJsonSource = featureCollection(FeatureCollection.fromFeature(value))

    /**
     * Parses the text at once on the calling thread, while the SDK passes it on and parses it in
     * the background.
     */
    fun data(value: String): GeoJsonSource = featureCollection(FeatureCollection.fromJson(value))

    class Builder(val sourceId: String) {
        internal var featureCollection: FeatureCollection? = null
        internal var cluster = false

        fun featureCollection(value: FeatureCollection) = apply { featureCollection = value }
        fun cluster(value: Boolean) = apply { cluster = value }
        fun build() = GeoJsonSource(this)
    }
}

class ImageSource private constructor(builder: Builder) : Source(builder.sourceId) {
    /** Corners as [lon, lat] pairs. */
    @Volatile var coordinates: List<List<Double>>? = builder.coordinates
        private set

    /** Set by updateImage(). */
    @Volatile var image: Bitmap? = null
        internal set

    fun coordinates(value: List<List<Double>>): ImageSource = apply { coordinates = value }

    class Builder(val sourceId: String) {
        internal var coordinates: List<List<Double>>? = null

        fun coordinates(value: List<List<Double>>) = apply { coordinates = value }
        fun build() = ImageSource(this)
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit = {}) = GeoJsonSource.Builder(id).apply(block).build()

fun imageSource(id: String, block: ImageSource.Builder.() -> Unit = {}) = ImageSource.Builder(id).apply(block).build()
