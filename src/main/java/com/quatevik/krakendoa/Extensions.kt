/*
 * Extension helpers for Mapbox and Android views: snapshotting a feature collection, drawing a
 * view into a bitmap, changing one camera zoom limit while keeping the other bounds, removing
 * style layers and sources only when present, and checking point lists for NaN coordinates. Each
 * function stands alone and shares no state.
 */
package com.quatevik.krakendoa

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import android.view.View
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import java.util.ConcurrentModificationException

// Copies the features into a new list; falls back to an empty collection if the source changes while copying
@Synchronized
fun FeatureCollection.copy(): FeatureCollection {
    // A null feature list gives an empty collection rather than null.
    return this.features()?.let { features ->
        try {
            // Copies each element into a fresh ArrayList, so later changes to the source list do
            // not reach the result.
            FeatureCollection.fromFeatures(arrayListOf<Feature>().apply { features.forEach(this::add) })
        } catch (e: ConcurrentModificationException) {
            Log.e("ConcurrentModificationException", "While copying features")
            // A failed copy yields an empty collection, never a partial one.
            FeatureCollection.fromFeatures(emptyList())
        }
    } ?: FeatureCollection.fromFeatures(emptyList())
}

fun View.generateBitmap(): Bitmap {
    // UNSPECIFIED with size 0 lets the view report its own preferred size.
    val widthMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    val heightMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    this.measure(widthMeasure, heightMeasure)
    val width = this.measuredWidth
    val height = this.measuredHeight
    // Layout must follow measure so that draw has sized and positioned content.
    this.layout(0, 0, width, height)
    // Bitmap.createBitmap throws if the measured width or height is 0.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.TRANSPARENT)
    val canvas = Canvas(bitmap)
    this.draw(canvas)
    return bitmap
}

fun MapboxMap.setMinZoom(minZoom: Double) {
    // Rebuilds the options from the current bounds, so only the minimum zoom changes.
    setBounds(
        CameraBoundsOptions.Builder()
            .bounds(bounds.bounds)
            .maxZoom(bounds.maxZoom)
            .minZoom(minZoom)
            .build()
    )
}

fun MapboxMap.setMaxZoom(maxZoom: Double) {
    // Same as setMinZoom, but keeps the current minimum and replaces the maximum.
    setBounds(
        CameraBoundsOptions.Builder()
            .bounds(bounds.bounds)
            .minZoom(bounds.minZoom)
            .maxZoom(maxZoom)
            .build()
    )
}

fun Style.removeLayerIfExists(layerId: String) {
    // The check makes removal a no-op when the id is absent.
    if(styleLayerExists(layerId)) {
        removeStyleLayer(layerId)
    }
}

fun Style.removeSourceIfExists(sourceId: String) {
    if(styleSourceExists(sourceId)) {
        removeStyleSource(sourceId)
    }
}

fun List<Point>.containsNan(): Boolean {
    // Returns true if any point has a NaN longitude or latitude. An empty list gives false.
    return findLast { it.longitude().isNaN() || it.latitude().isNaN() } != null
}
