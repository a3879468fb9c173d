// Stand-in for the Mapbox Maps SDK (not served by any registry here): MapView, a plain FrameLayout that owns one MapboxMap and its plugins.
package com.mapbox.maps

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    @get:JvmName("mapboxMap")
    val mapboxMap: MapboxMap = MapboxMap(this)

    val mapboxMapDeprecated: MapboxMap get() = mapboxMap

    fun getMapboxMap(): MapboxMap = mapboxMap

    /** Nothing is rendered, so the frame rate is only accepted. */
    fun setMaximumFps(fps: Int) {}

    private val plugins = HashMap<String, Any>()

    /** The plugin extension properties (gestures, location, viewport, camera, ornaments) keep one instance each here. */
    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> plugin(id: String, create: () -> T): T = synchronized(plugins) { plugins.getOrPut(id, create) as T }
}
