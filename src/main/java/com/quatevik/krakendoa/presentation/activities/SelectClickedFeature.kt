package com.quatevik.krakendoa.presentation.activities

import com.quatevik.krakendoa.presentation.utils.PolyLineTask
import com.mapbox.geojson.Feature

/**
 * Handles a click on a log point: runs the 360 generation for it, updates the selection state
 * and generates the callout for the first clicked feature.
 *
 * @param clickedFeatureIdx Index of clicked feature
 * @param clickedFeatures List<Feature> of features near user click.
 */
internal suspend fun MainActivity.selectClickedFeature(clickedFeatureIdx: Int, clickedFeatures: List<Feature>) {

    // Create the polyline task on first use
    if (polyLineTask != null) {
        polyLineTask?.gen360(clickedFeatureIdx)
    } else {
        // Created on the first click and reused by later clicks.
        polyLineTask = PolyLineTask(this)
        polyLineTask?.gen360(clickedFeatureIdx)
    }

    // Mark the clicked log point as selected
    setSelected(clickedFeatureIdx, dataPointsSource, dataPointsFeatureCollection)

    // Index 0 of the 360 source is selected, whatever index was clicked.
    setSelected(0, full360Source, full360FeatureCollection)

    // An empty list throws IndexOutOfBoundsException here; only the first feature gets a callout.
    val feature = clickedFeatures[0]
    generateLogPointsCallout(feature)

}
