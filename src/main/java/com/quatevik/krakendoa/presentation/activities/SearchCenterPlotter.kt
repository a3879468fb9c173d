/*
 * Builds a one-point feature collection, then switches to the UI thread to set it as the whole
 * search results source, so each call replaces any earlier search marker.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs

/**
 * Plots a titled point at the search center into the search results source on the UI thread.
 */
internal class SearchCenterPlotter(
    private val center: Point,
    private val title: String,
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        // Rebuilds the point from longitude and latitude only, so any altitude on the center is
        // not carried over.
        val feature = Feature.fromGeometry(Point.fromLngLat(center.longitude(), center.latitude()))
        feature.addStringProperty("title", title)
        val collection = FeatureCollection.fromFeatures(listOf(feature))
        activity.runOnUiThread {
            activity.mapboxMap.getStyle { style ->
                val searchResultsSource = style.getSourceAs<GeoJsonSource>("search-results-source")
                // If the loaded style has no source with this ID, the call does nothing and raises
                // no error.
                searchResultsSource?.featureCollection(collection ?: FeatureCollection.fromFeatures(listOf()))
            }
        }
    }
}
