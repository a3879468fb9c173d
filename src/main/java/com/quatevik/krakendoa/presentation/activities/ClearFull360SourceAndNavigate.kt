/*
 * Empties the full-360 GeoJSON source so its lines leave the map. If location permission is
 * granted, it then sets the navigation destination to the current estimated DOA location.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs

internal suspend fun MainActivity.clearFull360SourceAndNavigate() {
    mapboxMap.getStyle { style ->
        style.getSourceAs<GeoJsonSource>(FULL360_SOURCE_ID)?.featureCollection(FeatureCollection.fromFeatures(listOf<Feature>()))
    }
    if (PermissionsManager.areLocationPermissionsGranted(this)) {
        // Nothing happens while no estimate exists, because the value is null.
        mapViewModel.estimatedDOALocation.value?.let {
            mapViewModel.setNavigationDestinationPoint(it)
        }
    }
}
