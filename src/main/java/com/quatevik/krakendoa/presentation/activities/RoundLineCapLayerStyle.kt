/*
 * Styles a thin line layer: round caps, width 1, and a colour taken per feature from its lineColor
 * property, so each line keeps its own colour.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.generated.LineLayerDsl
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap

object RoundLineCapLayerStyle : Function1<LineLayerDsl, Unit> {
    override fun invoke(lineLayer: LineLayerDsl) {
        lineLayer.apply {
            lineCap(LineCap.ROUND)
            lineWidth(1.0)
            lineColor(Expression.get("lineColor"))
        }
    }
}
