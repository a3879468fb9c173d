/*
 * Sets a raster layer's opacity from the activity's heatMapOpacity percentage, 40 giving 0.4, or
 * fully opaque when it is unset.
 */
package com.quatevik.krakendoa.presentation.utils

import com.mapbox.maps.extension.style.layers.generated.RasterLayerDsl

/*
    Resets the (raster layer) opacity
 */
internal class HeatMapResetRasterLayer(val map: HeatMap) {
    operator fun invoke(rasterLayer: RasterLayerDsl) {
        rasterLayer.rasterOpacity(map.activity?.heatMapOpacity?.div(100.0) ?: 1.0)
    }
}
