// Stand-in for the Mapbox Maps SDK style extension (not served by any registry here): the layer base and the style's layer functions.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.LayerPosition
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

/** A layer keeps its properties by style-spec name; nothing is drawn. */
abstract class Layer internal constructor(val layerId: String, val sourceId: String, internal val type: String) {
    internal val properties = java.util.concurrent.ConcurrentHashMap<String, Any>()

    val visibility: Visibility? get() = properties["visibility"] as Visibility?

    fun visibility(visibility: Visibility): Layer = set("visibility", visibility)

    fun filter(filter: Expression): Layer = set("filter", filter)

    @Suppress("UNCHECKED_CAST")
    internal fun <T : Layer> set(name: String, value: Any): T {
        properties[name] = value
        return this as T
    }
}

fun MapboxStyleManager.addLayer(layer: Layer) = insertLayer(layer, null)

fun MapboxStyleManager.addLayerBelow(layer: Layer, below: String?) = insertLayer(layer, LayerPosition(null, below, null))

/**
 * Gives back the same object that was added, while the SDK builds a new layer object from the
 * style.
 */
fun MapboxStyleManager.getLayer(layerId: String): Layer? = layers.firstOrNull { it.layerId == layerId }

inline fun <reified T : Layer> MapboxStyleManager.getLayerAs(layerId: String): T? = getLayer(layerId) as? T
