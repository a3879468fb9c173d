package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * High zoom stop value used in [CompassUserLocationInterpolator] expression.
 */
internal val CompassZoomStopHigh: ExpressionBuilder.() -> Unit = {
    literal(20.0)
    literal(1.0)
}
