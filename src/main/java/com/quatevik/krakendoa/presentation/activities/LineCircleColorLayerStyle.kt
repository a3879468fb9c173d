/*
 * Styles a line layer with width 5, colouring each line from its feature's circleColor property
 * instead of a fixed colour.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.generated.LineLayerDsl

object LineCircleColorLayerStyle : Function1<LineLayerDsl, Unit> {
    override fun invoke(lineLayer: LineLayerDsl) {
        lineLayer.apply {
            lineColor(Expression.get("circleColor"))
            lineWidth(5.0)
        }
    }
}
