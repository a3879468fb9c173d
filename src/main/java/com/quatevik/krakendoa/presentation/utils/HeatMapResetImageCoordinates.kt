package com.quatevik.krakendoa.presentation.utils

import com.mapbox.maps.extension.style.sources.generated.ImageSource

/*
    Resets the image (for the imageSource)
 */
internal object HeatMapResetImageCoordinates {
    operator fun invoke(imageSource: ImageSource.Builder) {
        // This spans 0 to 1 degree in each axis as [lon, lat] pairs, clockwise from the top-left.
        imageSource.coordinates(listOf(listOf(0.0, 1.0), listOf(1.0, 1.0), listOf(1.0, 0.0), listOf(0.0, 0.0)))
    }
}
