/*
 * Shows callouts for a tower map feature by generating them from that feature.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.geojson.Feature

private suspend fun MainActivity.showTowerCallouts(feature: Feature) {
    generateTowerCallouts(feature)
}
