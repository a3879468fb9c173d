/*
 * Singleton implementing () -> MutableLiveData<Point>, giving a fresh holder for a navigation
 * destination on each call.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import com.mapbox.geojson.Point

/**
 * Starts unset, so observers get nothing until a destination is set.
 */
internal object NavigationDestinationPointFactory : () -> MutableLiveData<Point> {
    override operator fun invoke() = MutableLiveData<Point>()
}
