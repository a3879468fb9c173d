/*
 * Pushes the given circle point features into the map style's existing "circle-loc-source" GeoJSON
 * source and returns it; a missing activity, map, style or source throws a NullPointerException at
 * the !!.
 */
package com.quatevik.krakendoa.presentation.utils

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs

internal fun HeatMap.buildCircleSource(circlePointFeatures: ArrayList<Feature>): GeoJsonSource? {
    return activity?.mapboxMap?.style?.getSourceAs<GeoJsonSource>("circle-loc-source")!!
        .featureCollection(
            FeatureCollection.fromFeatures(circlePointFeatures)
        )
}
