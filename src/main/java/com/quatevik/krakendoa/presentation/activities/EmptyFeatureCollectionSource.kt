/*
 * Fills a GeoJSON source builder with a feature collection holding zero features, so the source
 * starts out drawing nothing.
 */
package com.quatevik.krakendoa.presentation.activities

import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource

object EmptyFeatureCollectionSource : Function1<GeoJsonSource.Builder, Unit> {
    override fun invoke(geoJsonSource: GeoJsonSource.Builder) {
        geoJsonSource.featureCollection(FeatureCollection.fromFeatures(listOf()))
    }
}
