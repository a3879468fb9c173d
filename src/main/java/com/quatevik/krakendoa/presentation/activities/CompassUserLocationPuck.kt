package com.quatevik.krakendoa.presentation.activities

import com.quatevik.krakendoa.R
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.plugin.LocationPuck2D

/**
 * Location puck used for the QuateVik compass offset heading provider, scaled with the map zoom.
 **/
internal val CompassUserLocationPuck: () -> LocationPuck2D = {
    LocationPuck2D(
        topImage = ImageHolder.from(R.drawable.mapbox_user_icon),
        bearingImage = ImageHolder.from(R.drawable.mapbox_user_bearing_icon),
        shadowImage = ImageHolder.from(R.drawable.mapbox_user_stroke_icon),
        scaleExpression = Expression.interpolate(CompassUserLocationInterpolator).toJson()
    )
}
