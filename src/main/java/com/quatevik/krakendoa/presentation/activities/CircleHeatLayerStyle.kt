/*
 * Styles a circle layer: every circle gets radius 8 and takes its colour from that feature's own
 * heatColor property.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.generated.CircleLayerDsl

object CircleHeatLayerStyle : Function1<CircleLayerDsl, Unit> {
    override fun invoke(circleLayer: CircleLayerDsl) {
        circleLayer.apply {
            circleRadius(8.0)
            circleColor(Expression.get("heatColor"))
        }
    }
}
