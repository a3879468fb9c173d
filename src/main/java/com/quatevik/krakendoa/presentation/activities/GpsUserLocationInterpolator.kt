package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression.InterpolatorBuilder

/**
 * Interpolator used in [GpsUserLocationPuck] expression.
 */
internal val GpsUserLocationInterpolator: InterpolatorBuilder.() -> Unit = {
    linear()
    zoom()
    stop(GpsZoomStopLow)
    stop(GpsZoomStopHigh)
}
