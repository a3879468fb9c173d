package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression.InterpolatorBuilder

/**
 * Interpolator used in [CompassUserLocationPuck] expression.
 */
internal val CompassUserLocationInterpolator: InterpolatorBuilder.() -> Unit = {
    linear()
    zoom()
    stop(CompassZoomStopLow)
    stop(CompassZoomStopHigh)
}
