/*
 * Builds the user's 2D location puck with a top icon, a bearing stroke icon, no shadow, and a size
 * that depends on zoom.
 */
package com.quatevik.krakendoa.presentation.activities

import com.quatevik.krakendoa.R
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.extension.style.expressions.dsl.generated.interpolate
import com.mapbox.maps.plugin.LocationPuck2D

internal val UserLocationPuck = {
    LocationPuck2D(
        topImage = ImageHolder.from(R.drawable.mapbox_user_icon),
        shadowImage = null,
        bearingImage = ImageHolder.from(R.drawable.mapbox_user_stroke_icon),
        scaleExpression = interpolate {
            // Scale rises linearly from 0.6 at zoom 0 to 1.0 at zoom 20, so zoom 10 gives 0.8.
            linear()
            zoom()
            stop {
                literal(0.0)
                literal(0.6)
            }
            stop {
                literal(20.0)
                literal(1.0)
            }
        }
            .toJson()
    )
}
