/*
 * Carries one DoA reading and the values already derived for it into a single suspendable step
 * that writes to map sources held by reference. Both references can be null, and a null one
 * silently skips its write.
 */
package com.quatevik.krakendoa.presentation.activities

import com.quatevik.krakendoa.data.models.responses.KrakenDoaResponse
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import kotlin.jvm.internal.Ref

/**
 * For a DoA on the filtered frequency, updates the line source and the full 360° DOA plot,
 * then tints the full-DOA layer: red when nothing has been updated and no frequency is active,
 * otherwise a colour fitting the current map style.
 */
internal class FullDoaPlotUpdate(
    private val krakenDoa: KrakenDoaResponse,
    private val activity: MainActivity,
    private val geoJsonSourceLines: Ref.ObjectRef<GeoJsonSource?>,
    private val doaLinesFeatures: ArrayList<Feature>,
    private val vehicleLocation: Point,
    private val myTravelBearing: Float,
    private val fullDOA360: Ref.ObjectRef<GeoJsonSource?>,
    private val countUpdated: Int,
    private val freqActive: Boolean
) {
    suspend operator fun invoke() {
        // A reading on any other frequency does nothing, so the sources and the layer colour keep
        // whatever the last matching reading set.
        if (krakenDoa.frequency == activity.freq_filter) {
            // This replaces the whole line collection rather than appending to it, so an empty
            // feature list clears the lines.
            geoJsonSourceLines.element?.featureCollection(FeatureCollection.fromFeatures(doaLinesFeatures))
            val val360DoaLines = activity.createFullDOAPlot(krakenDoa.doaArray, vehicleLocation, myTravelBearing)
            // A null plot leaves the previous 360° features in place instead of clearing them.
            if (val360DoaLines != null) {
                fullDOA360.element?.featureCollection(FeatureCollection.fromFeatures(listOf(val360DoaLines)))
            }
            activity.mapboxMap.getStyle { style ->
                if (countUpdated == 0 && !freqActive) {
                    style.getLayerAs<LineLayer>(activity.FULL360_LAYER_ID)?.lineColor(activity.redColorString)
                } else if (countUpdated != 0 && freqActive) {
                    // Only a nonzero count together with an active frequency recolours here. A
                    // zero count while active, or a nonzero count while inactive, leaves the
                    // colour as it was. Satellite-streets and traffic-night give magenta, and any
                    // other style gives black.
                    style.getLayerAs<LineLayer>(activity.FULL360_LAYER_ID)?.lineColor(
                        when (activity.mapViewModel.currentMapStyle.value) {
                            "mapbox://styles/mapbox/satellite-streets-v12" -> activity.magentaColorString
                            "mapbox://styles/mapbox/traffic-night-v2" -> activity.magentaColorString
                            "mapbox://styles/mapbox/outdoors-v12" -> activity.blackColorString
                            "mapbox://styles/mapbox/streets-v12" -> activity.blackColorString
                            else -> activity.blackColorString
                        }
                    )
                }
            }
        }
    }
}
