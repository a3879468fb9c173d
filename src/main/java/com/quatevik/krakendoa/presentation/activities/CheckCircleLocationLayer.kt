package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.RasterLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

/**
 * Makes the raster layer and the circle location layer visible in the map style, if they are present.
 */
internal suspend fun MainActivity.checkCircleLocationLayer() {
    // getLayerAs returns null when a layer id is not in the style, so the ?. calls skip absent
    // layers instead of throwing.
    mapboxMap.getStyle { style ->
        val rasterLayer = style.getLayerAs<RasterLayer>("raster-layer-id")
        rasterLayer?.visibility(Visibility.VISIBLE)

        val circleLocLayer = style.getLayerAs<LineLayer>("circle-loc-layer")
        circleLocLayer?.visibility(Visibility.VISIBLE)
    }
}
