package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import com.mapbox.geojson.Point

/**
 * The most recent DOA lon and lat location of the signal source.
 */
internal object LastEstimatedDoaLocationFactory : () -> MutableLiveData<Point?> {
    /**
     * No initial value. Value reads null until a location is recorded.
     */
    override fun invoke(): MutableLiveData<Point?> {
        return MutableLiveData()
    }
}
