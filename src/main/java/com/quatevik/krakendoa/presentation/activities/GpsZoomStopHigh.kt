package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Same as CompassZoomStop
 */
internal val GpsZoomStopHigh: ExpressionBuilder.() -> Unit = {
    literal(20.0)
    literal(1.0)
}
