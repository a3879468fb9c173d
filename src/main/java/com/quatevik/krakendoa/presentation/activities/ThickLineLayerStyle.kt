/*
 * Styles a line layer with width 3 and a per-feature colour read from each feature's lineColor
 * property.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.generated.LineLayerDsl

object ThickLineLayerStyle : Function1<LineLayerDsl, Unit> {

    override fun invoke(lineLayer: LineLayerDsl) {
            lineLayer.lineWidth(3.0)
            lineLayer.lineColor(Expression.get("lineColor"))

    }
}
