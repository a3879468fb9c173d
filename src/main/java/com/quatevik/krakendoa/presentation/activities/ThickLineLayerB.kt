package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.generated.LineLayerDsl

object ThickLineLayerB : Function1<LineLayerDsl, Unit> {
    override fun invoke(lineLayer: LineLayerDsl) {
        // Uses the same width and colour source as ThickLineLayerA, set inside apply instead of by
        // direct calls.
        lineLayer.apply {
            lineWidth(3.0)
            lineColor(Expression.get("lineColor"))
        }
    }
}
