// Stand-in for the Mapbox Maps SDK loader (not served by any registry here): the androidx.startup initializer, which has nothing to load.
package com.mapbox.maps.loader

import android.content.Context
import androidx.startup.Initializer

class MapboxMapsInitializer : Initializer<Unit> {
    /**
     * Loads nothing, unlike the SDK's initializer, which loads its native library.
     */
    override fun create(context: Context) {}

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
