package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Low zoom stop value used in [CompassUserLocationInterpolator] expression.
 */
internal val CompassZoomStopLow: ExpressionBuilder.() -> Unit = {
    literal(0.0)
    literal(0.6)
}
