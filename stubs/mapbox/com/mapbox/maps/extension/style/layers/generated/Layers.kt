// Stand-in for the Mapbox Maps SDK style extension (not served by any registry here): line, circle, symbol and raster layers and their DSL.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.TextRotationAlignment

/** The DSL blocks run on the layer itself. */
typealias LineLayerDsl = LineLayer
typealias CircleLayerDsl = CircleLayer
typealias SymbolLayerDsl = SymbolLayer
typealias RasterLayerDsl = RasterLayer

class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "line") {
    fun lineOpacity(lineOpacity: Double): LineLayer = set("line-opacity", lineOpacity)
    fun lineWidth(lineWidth: Double): LineLayer = set("line-width", lineWidth)
    fun lineColor(lineColor: String): LineLayer = set("line-color", lineColor)
    fun lineColor(lineColor: Int): LineLayer = set("line-color", lineColor)
    fun lineColor(lineColor: Expression): LineLayer = set("line-color", lineColor)
    fun lineDasharray(lineDasharray: List<Double>): LineLayer = set("line-dasharray", lineDasharray)
    fun lineCap(lineCap: LineCap): LineLayer = set("line-cap", lineCap)
}

class CircleLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "circle") {
    fun circleRadius(circleRadius: Double): CircleLayer = set("circle-radius", circleRadius)
    fun circleColor(circleColor: Expression): CircleLayer = set("circle-color", circleColor)
}

class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "symbol") {
    fun iconImage(iconImage: String): SymbolLayer = set("icon-image", iconImage)
    fun iconAnchor(iconAnchor: IconAnchor): SymbolLayer = set("icon-anchor", iconAnchor)
    fun iconAllowOverlap(iconAllowOverlap: Boolean): SymbolLayer = set("icon-allow-overlap", iconAllowOverlap)
    fun iconOffset(iconOffset: List<Double>): SymbolLayer = set("icon-offset", iconOffset)
    fun iconSize(iconSize: Double): SymbolLayer = set("icon-size", iconSize)
    fun iconRotationAlignment(iconRotationAlignment: IconRotationAlignment): SymbolLayer = set("icon-rotation-alignment", iconRotationAlignment)
    fun textField(textField: Expression): SymbolLayer = set("text-field", textField)
    fun textRotationAlignment(textRotationAlignment: TextRotationAlignment): SymbolLayer = set("text-rotation-alignment", textRotationAlignment)
    fun textAnchor(textAnchor: TextAnchor): SymbolLayer = set("text-anchor", textAnchor)
    fun textSize(textSize: Double): SymbolLayer = set("text-size", textSize)
    fun textColor(textColor: String): SymbolLayer = set("text-color", textColor)
}

class RasterLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "raster") {
    fun rasterOpacity(rasterOpacity: Double): RasterLayer = set("raster-opacity", rasterOpacity)
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayerDsl.() -> Unit) = LineLayer(layerId, sourceId).apply(block)

fun circleLayer(layerId: String, sourceId: String, block: CircleLayerDsl.() -> Unit) = CircleLayer(layerId, sourceId).apply(block)

fun symbolLayer(layerId: String, sourceId: String, block: SymbolLayerDsl.() -> Unit) = SymbolLayer(layerId, sourceId).apply(block)

fun rasterLayer(layerId: String, sourceId: String, block: RasterLayerDsl.() -> Unit) = RasterLayer(layerId, sourceId).apply(block)
