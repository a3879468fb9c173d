// Stand-in for the Mapbox Maps SDK (not served by any registry here): a style that keeps the sources, layers and images added to it.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.bindgen.None
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Where a layer goes: above or below another layer, or at an index; none given means on top. */
data class LayerPosition(val above: String?, val below: String?, val at: Int?)

data class StyleObjectInfo(val id: String, val type: String)

open class MapboxStyleManager internal constructor(val styleURI: String) {
    /**
     * The style at styleURI is never fetched, so these start empty; the SDK's style also holds the
     * layers, sources and images that the loaded style defines.
     */
    internal val layers = CopyOnWriteArrayList<Layer>()
    internal val sources = ConcurrentHashMap<String, Source>()
    internal val images = ConcurrentHashMap<String, Bitmap>()

    /** Layers in drawing order, bottom first. */
    val styleLayers: List<StyleObjectInfo> get() = layers.map { StyleObjectInfo(it.layerId, it.type) }

    fun styleLayerExists(layerId: String) = layers.any { it.layerId == layerId }

    fun styleSourceExists(sourceId: String) = sources.containsKey(sourceId)

    fun removeStyleLayer(layerId: String): Expected<String, None> =
        if (layers.removeIf { it.layerId == layerId }) ExpectedFactory.createNone() else ExpectedFactory.createError("Layer $layerId is not in the style")

    fun removeStyleSource(sourceId: String): Expected<String, None> =
        if (sources.remove(sourceId) != null) ExpectedFactory.createNone() else ExpectedFactory.createError("Source $sourceId is not in the style")

    fun moveStyleLayer(layerId: String, layerPosition: LayerPosition?): Expected<String, None> {
        val layer = layers.firstOrNull { it.layerId == layerId } ?: return ExpectedFactory.createError("Layer $layerId is not in the style")
        layers.remove(layer)
        insertLayer(layer, layerPosition)
        return ExpectedFactory.createNone()
    }

    fun addImage(imageId: String, bitmap: Bitmap): Expected<String, None> {
        images[imageId] = bitmap
        return ExpectedFactory.createNone()
    }

    fun removeStyleImage(imageId: String): Expected<String, None> =
        if (images.remove(imageId) != null) ExpectedFactory.createNone() else ExpectedFactory.createError("Image $imageId is not in the style")

    fun hasStyleImage(imageId: String) = images.containsKey(imageId)

    /** A layer with the same id is replaced; an anchor layer that is missing puts the layer on top. */
    internal fun insertLayer(layer: Layer, position: LayerPosition?) {
        // A layer that already has this id is dropped first, while the SDK refuses to add a second
        // layer with an id already in use.
        layers.removeIf { it.layerId == layer.layerId }
        val above = layers.indexOfFirst { it.layerId == position?.above }
        val below = layers.indexOfFirst { it.layerId == position?.below }
        val index = when {
            position?.above != null && above >= 0 -> above + 1
            position?.below != null && below >= 0 -> below
            position?.at != null -> position.at.coerceIn(0, layers.size)
            else -> layers.size
        }
        layers.add(index, layer)
    }

    /** A source with the same id is replaced. */
    internal fun insertSource(source: Source) {
        sources[source.sourceId] = source
    }
}

class Style internal constructor(styleURI: String) : MapboxStyleManager(styleURI) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
