package com.quatevik.krakendoa.presentation.activities

import com.quatevik.krakendoa.R
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.extension.style.expressions.dsl.generated.interpolate
import com.mapbox.maps.plugin.LocationPuck2D

/**
 * Location puck used for the smartphone native GPS heading provider.
 **/

internal val GpsUserLocationPuck: () -> LocationPuck2D = {
    LocationPuck2D(
        topImage = ImageHolder.from(R.drawable.mapbox_user_puck_icon),
        shadowImage = ImageHolder.from(R.drawable.mapbox_user_icon_shadow),
        scaleExpression = interpolate(GpsUserLocationInterpolator).toJson()
    )
}
