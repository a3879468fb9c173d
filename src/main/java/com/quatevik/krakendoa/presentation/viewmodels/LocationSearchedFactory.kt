/*
 * Each call returns a new Point LiveData set to null, so observers receive null at once rather
 * than nothing.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import com.mapbox.geojson.Point

/**
 *  The last location searched for
 */
internal object LocationSearchedFactory : () -> MutableLiveData<Point?> {
    override fun invoke(): MutableLiveData<Point?> {
        return MutableLiveData(null)
    }
}
