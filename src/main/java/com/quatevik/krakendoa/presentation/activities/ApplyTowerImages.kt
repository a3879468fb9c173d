package com.quatevik.krakendoa.presentation.activities

import android.graphics.Bitmap

/**
 * Stores the generated tower images and refreshes the tower source.
 *
 * @param imagesMap
 */
internal suspend fun MainActivity.applyTowerImages(imagesMap: HashMap<String, Bitmap>) {
    // The images are stored before the tower source refresh runs.
    setImageGenResults(imagesMap)
    refreshSource(towerSource, towerFeatureCollection)
}
