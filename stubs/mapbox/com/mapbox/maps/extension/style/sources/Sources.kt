// Stand-in for the Mapbox Maps SDK style extension (not served by any registry here): the source base and the style's source functions.
package com.mapbox.maps.extension.style.sources

import android.graphics.Bitmap
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.extension.style.sources.generated.ImageSource

abstract class Source internal constructor(val sourceId: String)

fun MapboxStyleManager.addSource(source: Source) = insertSource(source)

fun MapboxStyleManager.getSource(sourceId: String): Source? = sources[sourceId]

inline fun <reified T : Source> MapboxStyleManager.getSourceAs(sourceId: String): T? = getSource(sourceId) as? T

fun ImageSource.updateImage(image: Bitmap) {
    // Only stores the bitmap, while the SDK passes it to the map for drawing.
    this.image = image
}
