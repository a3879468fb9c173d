package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Same as CompassZoomStop
 */
internal val GpsZoomStopLow: ExpressionBuilder.() -> Unit = {
    literal(0.0)
    literal(0.6)
}
