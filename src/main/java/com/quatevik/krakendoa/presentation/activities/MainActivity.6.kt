package com.quatevik.krakendoa.presentation.activities

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.generateBitmap
import com.quatevik.krakendoa.presentation.dialogs.DownloadingDetailsDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.DownloadingProgressDialogFragment
import com.quatevik.krakendoa.presentation.dialogs.GoToSettingsDialogFragment
import com.quatevik.krakendoa.presentation.views.CustomBubbleLayout
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenBox
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.gestures.OnMoveListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("TooManyFunctions")
class MainActivity : AppCompatActivity(), PermissionsListener, GoToSettingsDialogFragment.Callback, DownloadingDetailsDialogFragment.Callback,
    DownloadingProgressDialogFragment.Callback, OnMoveListener {

    // Map Callout selection tag
    private val PROPERTY_SELECTED: String

    private var towerFeatureCollection: FeatureCollection? = null
    private var towerSource : GeoJsonSource? = null

    // Builds the log point Callout bitmap off the main thread, then adds it to the map style
    private suspend fun generateLogPointsCallout(feature: Feature) {
        // Inflating, measuring and drawing the callout runs on Dispatchers.Default; only the style
        // update at the end switches back to Main.
        withContext(Dispatchers.Default) {
            val imagesMap = HashMap<String, Bitmap>()
            val inflater = LayoutInflater.from(this@MainActivity)
            val bubbleLayout =
                inflater.inflate(R.layout.symbol_layer_info_window_layout_callout, null) as CustomBubbleLayout

            // Generate LogPoint Callout
            val logCount = feature.getStringProperty(LOGCOUNT)
            bubbleLayout.findViewById<TextView>(R.id.info_window_title).text = String.format(
                "Log Number: %s", logCount
            )

            // Builds BUBBLE_GPS text
            val gpsText = feature.getStringProperty(BUBBLE_GPS)
            val gpsTextView = bubbleLayout.findViewById<TextView>(R.id.info_window_gps)
            gpsTextView.text = String.format(
                getString(R.string.bubble_gps), gpsText
            )

            // Builds BUBBLE_RDF text
            val rdfText = feature.getStringProperty(BUBBLE_RDF)
            val rdfTextView = bubbleLayout.findViewById<TextView>(R.id.info_window_rdf)
            rdfTextView.text = String.format(
                getString(R.string.bubble_rdf), rdfText
            )

            // Builds BUBBLE_PWR text
            val powerText = feature.getStringProperty(BUBBLE_POWER)
            val powerTextView = bubbleLayout.findViewById<TextView>(R.id.info_window_pwr)
            powerTextView.text = String.format(
                getString(R.string.bubble_power), powerText
            )

            // Builds BUBBLE_CONF text
            val confText = feature.getStringProperty(BUBBLE_CONF)
            val confTextView = bubbleLayout.findViewById<TextView>(R.id.info_window_conf)
            confTextView.text = String.format(
                getString(R.string.bubble_conf), confText
            )

            // Builds BUBBLE_FREQ text
            val freqText = feature.getStringProperty(BUBBLE_FREQ)
            val freqTextView = bubbleLayout.findViewById<TextView>(R.id.info_window_freq)
            freqTextView.text = String.format(
                getString(R.string.bubble_freq), freqText
            )

            // A size of 0 with UNSPECIFIED lets the bubble take its full content size instead of
            // being constrained; measuredWidth stays 0 until measure() has run.
            val measureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            bubbleLayout.measure(measureSpec, measureSpec)

            val measuredWidth = bubbleLayout.measuredWidth.toFloat()

            // Puts the arrow near the horizontal centre; for a 200 px wide bubble the arrow sits
            // at 95.
            bubbleLayout.setArrowPosition((measuredWidth / 2) - 5)

            val bitmap = generateBitmap(bubbleLayout)
            // The style image id is the log count, so a feature without LOGCOUNT throws here and
            // no callout is added.
            imagesMap[logCount!!] = bitmap
            withContext(Dispatchers.Main) {
                setImageGenResults(imagesMap)
            }
        }
    }

    private fun handleClickIconTower(coordinatePoint: Point) {
        val screenPoint = mapboxMap.pixelForCoordinate(coordinatePoint)
        // Five pixels on each side gives a 10 by 10 pixel hit box centred on the tower's screen
        // position.
        val toleranceNorm = 5.0
        val rect = ScreenBox(
            ScreenCoordinate(
                screenPoint.x - toleranceNorm,
                screenPoint.y - toleranceNorm
            ),
            ScreenCoordinate(
                screenPoint.x + toleranceNorm,
                screenPoint.y + toleranceNorm
            )
        )
        // Only features rendered in "tower-layer" are hit; the result arrives in a callback, not
        // before this method returns.
        mapboxMap.queryRenderedFeatures(
            RenderedQueryGeometry.valueOf(rect),
            RenderedQueryOptions(listOf("tower-layer"), null),
        ) { expected ->
            val features = expected.value?.map { it.queriedFeature.feature } ?: emptyList()
            if (features.isNotEmpty()) {
                // When several towers overlap the hit box, only the first returned one is handled.
                val selectedFeature = features[0]
                val selectTowerName = selectedFeature.getStringProperty("name")
                // See if we have a Callout for this selected point and remove it, otherwise create one
                towerFeatureCollection?.features()?.forEachIndexed { index, point ->
                    val towerName = point.getStringProperty("name")
                    // Towers are matched by name, so every tower sharing the tapped name is
                    // toggled together.
                    if (towerName == selectTowerName) {
                        // A tap toggles: an already selected tower is deselected and its callout
                        // image removed; otherwise it is selected and a callout is built.
                        if (featureSelectStatus(index, towerFeatureCollection)) {
                            setFeatureSelectState(
                                point,
                                false,
                                towerSource,
                                towerFeatureCollection
                            )
                            // The image id must equal the tower name used when the callout was
                            // added.
                            removeImage(selectTowerName!!)
                        } else {
                            setSelected(index, towerSource, towerFeatureCollection)
                            // Generate the Callout for the selected item
                            lifecycleScope.launch {
                                generateTowerCallouts(point)
                            }
                        }

                    }
                }
            } else {
                // just take out all of them at the same time
                removeCallouts(towerSource, towerFeatureCollection, "name")
            }
        }
    }

    // Builds the tower Callout bitmap off the main thread, then adds it to the map style
    private suspend fun generateTowerCallouts(feature: Feature) {
        withContext(Dispatchers.Default) {
            val imagesMap = HashMap<String, Bitmap>()
            val inflater = LayoutInflater.from(this@MainActivity)
            val bubbleLayout =
                inflater.inflate(
                    R.layout.tower_layer_info_window_layout_callout,
                    null
                ) as CustomBubbleLayout

            // Generate TowerPoint Callout
            val towerName = feature.getStringProperty("name")
            bubbleLayout.findViewById<TextView>(R.id.info_window_title).text = String.format(
                "Tower Name: %s", towerName
            )

            // Builds frequency text
            val freqText = feature.getStringProperty("frequency")
            val freqTextView = bubbleLayout.findViewById<TextView>(R.id.frequency_text)
            freqTextView.text = String.format(
                getString(R.string.frequency), freqText
            )

            // Builds latitude text
            val latText = feature.getStringProperty("latitude")
            val latTextView = bubbleLayout.findViewById<TextView>(R.id.latitude_text)
            latTextView.text = String.format(
                getString(R.string.latitude), latText
            )

            // Builds longitude text
            val lonText = feature.getStringProperty("longitude")
            val lonTextView = bubbleLayout.findViewById<TextView>(R.id.longitude_text)
            lonTextView.text = String.format(
                getString(R.string.longitude), lonText
            )

            // Builds note text
            val noteText = feature.getStringProperty("note")
            val noteTextView = bubbleLayout.findViewById<TextView>(R.id.note_text)
            noteTextView.text = String.format(
                getString(R.string.note), noteText
            )

            // Builds delete text
            val deleteText = feature.getStringProperty("delete_text")
            val deleteTextView = bubbleLayout.findViewById<TextView>(R.id.delete_text)
            deleteTextView.text = String.format(
                "Long press on this popup to delete marker", deleteText
            )

            val measureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            bubbleLayout.measure(measureSpec, measureSpec)

            val measuredWidth = bubbleLayout.measuredWidth.toFloat()

            bubbleLayout.setArrowPosition((measuredWidth / 2) - 5)

            val bitmap = generateBitmap(bubbleLayout)
            // The style image id is the tower name; the removal on a second tap relies on this
            // same id, and a missing "name" throws here.
            imagesMap[towerName!!] = bitmap
            withContext(Dispatchers.Main) {
                setImageGenResults(imagesMap)
            }
        }
    }

    /**
     * Clears every selected flag but, unlike removeCallouts, leaves any callout images in the
     * style.
     */
    private fun removeFull360(source: GeoJsonSource?, featureCollection: FeatureCollection?) {
        featureCollection?.features()?.forEachIndexed { index, point ->
            if (featureSelectStatus(index, featureCollection)) {
                setFeatureSelectState(
                    point,
                    false,
                    source,
                    featureCollection
                )
            }
        }
    }

    /**
     * The key names the feature property holding each callout's image id, so only images of
     * selected features are removed.
     */
    private fun removeCallouts(source: GeoJsonSource?, featureCollection: FeatureCollection?, key: String) {
        // just take out all of them at the same time
        featureCollection?.features()?.forEachIndexed { index, point ->
            if (featureSelectStatus(index, featureCollection)) {
                setFeatureSelectState(
                    point,
                    false,
                    source,
                    featureCollection
                )
                removeImage(point.getStringProperty(key))
            }
        }
    }

    private fun setSelected(index: Int, source: GeoJsonSource?, featureCollection: FeatureCollection?) {
        // Throws if featureCollection is null; index must lie within the feature list.
        if (featureCollection!!.features() != null) {
            if (featureCollection.features()!!.size > 0) {
                val feature = featureCollection.features()!![index]
                setFeatureSelectState(feature, true, source, featureCollection)
                refreshSource(source, featureCollection)
            }
        }
    }

    private fun featureSelectStatus(index: Int, featureCollection: FeatureCollection?): Boolean {
        // With no collection, nothing counts as selected; a collection whose feature list is null
        // throws instead.
        if (featureCollection == null) {
            return false
        } else {
            return featureCollection.features()!![index].getBooleanProperty(PROPERTY_SELECTED)
        }
    }

    private fun setFeatureSelectState(feature: Feature, selectedState: Boolean, source: GeoJsonSource?, featureCollection: FeatureCollection?) {
        // A feature without properties is left unchanged and the source is not refreshed.
        if (feature.properties() != null) {
            val featureProps = feature.properties()
            featureProps!!.addProperty(PROPERTY_SELECTED, selectedState)
            refreshSource(source, featureCollection)
            }
        }
    fun setImageGenResults(imageMap: HashMap<String, Bitmap>) {

        // Images are added inside the style callback, so they appear only once the style is
        // available.
        mapboxMap.getStyle { style ->
            imageMap.forEach { (k,v) ->
                style.addImage(k,v)
            }

        }
    }
    private fun removeImage(imageId: String) {
        mapboxMap.getStyle { style ->
            style.removeStyleImage(imageId)
        }
    }

}
