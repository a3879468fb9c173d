package com.quatevik.krakendoa.presentation.activities

import android.graphics.Bitmap

/**
 * Stores the generated log point images and refreshes the data points source.
 *
 * @param imagesMap
 */
internal suspend fun MainActivity.applyLogPointsImages(imagesMap: HashMap<String, Bitmap>) {
    // The images are stored first, so the refresh below runs after they are set.
    setImageGenResults(imagesMap)
    refreshSource(dataPointsSource, dataPointsFeatureCollection)
}
