/*
 * Pins an image source to the square between longitude 0 and 1 and latitude 0 and 1, building
 * named corner Points and then unpacking them into the order the source expects.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.sources.generated.ImageSource

object ImageSourceCoordinates : Function1<ImageSource.Builder, Unit> {
    override fun invoke(imageSource: ImageSource.Builder) {
        // Bottom-left is built first but passed last; only the list order below decides which
        // image corner lands at which point.
        val coordinateBottomLeft = Point.fromLngLat(0.0, 0.0)
        val coordinateTopLeft = Point.fromLngLat(0.0, 1.0)
        val coordinateTopRight = Point.fromLngLat(1.0, 1.0)
        val coordinateBottomRight = Point.fromLngLat(1.0, 0.0)
        // Each corner is passed as [longitude, latitude], clockwise from the image's top-left corner.
        imageSource.coordinates(
            listOf(
                listOf(coordinateTopLeft.longitude(), coordinateTopLeft.latitude()),
                listOf(coordinateTopRight.longitude(), coordinateTopRight.latitude()),
                listOf(coordinateBottomRight.longitude(), coordinateBottomRight.latitude()),
                listOf(coordinateBottomLeft.longitude(), coordinateBottomLeft.latitude()),
            )
        )

    }
}
