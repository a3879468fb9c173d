/*
 * Draws the activation counts as a numGrids-square bitmap, enlarges it to 2000 by 2000 and, on the
 * main thread, swaps it into the map as an image source stretched over the grid's geographic box,
 * drawn below the location indicator layer.
 */
package com.quatevik.krakendoa.presentation.utils

import android.graphics.Bitmap
import com.quatevik.krakendoa.presentation.activities.getMyColor
import com.quatevik.krakendoa.removeLayerIfExists
import com.quatevik.krakendoa.removeSourceIfExists
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.rasterLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.ImageSource
import com.mapbox.maps.extension.style.sources.generated.imageSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.extension.style.sources.updateImage
import java.nio.ByteBuffer
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HeatMap.buildGridBitmap(numGrids: Int, viewBoxLowerLeftLon: Double,
                                             viewBoxLowerLeftLat: Double, incSpaLon: Double, incSpaLat: Double) {
    // Generate Heat map
    val bmHeatMap = Bitmap.createBitmap(numGrids, numGrids, Bitmap.Config.ARGB_8888)
    for (ii in 0 until numGrids) {
        for (jj in 0 until numGrids) {
            // Counts are row-major: with numGrids 10, cell ii 2, jj 3 reads index 23, drawn at
            // pixel x 3, y 2.
            val i1D = ii * numGrids + jj
            // With no counts every cell reads 0 from a zero-filled array of
            // (gridSize+1)+(gridSize+1)² entries, e.g. 12 for gridSize 2, which i1D must stay
            // below.
            val activationCount = (gridActivationCounts
                ?: FloatArray((activity!!.gridSize + 1) + (activity!!.gridSize + 1) * (activity!!.gridSize + 1)) { 0f })[i1D]
            // The fifth power darkens all but the hottest cells: half of countMAX gives 0.03125,
            // nine tenths gives about 0.59.
            val grayLevel = (activationCount / countMAX).toDouble().pow(5).toFloat()
            bmHeatMap.setPixel(jj, ii, getMyColor(grayLevel, 1f, 0f))
        }
    }
    // Without filtering each cell becomes a hard-edged block instead of blending with its
    // neighbours.
    val bmHeatMapLarge = Bitmap.createScaledBitmap(bmHeatMap, 2000, 2000, false)

    val byteBufferPixelsOfBitmap = ByteBuffer.allocate(bmHeatMapLarge.byteCount)
    bmHeatMapLarge.copyPixelsToBuffer(byteBufferPixelsOfBitmap)
    withContext(Dispatchers.Main) {
        activity?.mapboxMap?.getStyle { style ->
            // Kill the previous heat map raster layer
            style.removeLayerIfExists("raster-layer-id")
            // Kill the previous heat map image source
            style.removeSourceIfExists("heatmap-image-source-id")
            // Create a new heat map image source
            style.addSource(
                imageSource("heatmap-image-source-id") {
                    // Mapbox reads the first corner as the image's top-left, so starting at the
                    // lower-left puts bitmap row 0 on the southern edge.
                    coordinates(
                        listOf(
                            listOf(viewBoxLowerLeftLon, viewBoxLowerLeftLat),
                            listOf(viewBoxLowerLeftLon + incSpaLon * numGrids, viewBoxLowerLeftLat),
                            listOf(
                                viewBoxLowerLeftLon + incSpaLon * numGrids,
                                viewBoxLowerLeftLat + incSpaLat * numGrids
                            ),
                            listOf(viewBoxLowerLeftLon, viewBoxLowerLeftLat + incSpaLat * numGrids)
                        )
                    )
                }
            )
            style.getSourceAs<ImageSource>("heatmap-image-source-id")
                ?.updateImage(bmHeatMapLarge)
            // Create a new heat map raster layer
            style.addLayerBelow(rasterLayer("raster-layer-id", "heatmap-image-source-id") {
                // heatMapOpacity is a percentage, so 75 gives 0.75; without it the layer is fully
                // opaque.
                rasterOpacity(activity?.heatMapOpacity?.div(100.0) ?: 1.0)
                    }, "mapbox-location-indicator-layer")
        }
    }
}
