package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import com.mapbox.geojson.Point

/**
 * The currently estimated lon and lat location of the signal source.
 */
internal object EstimatedDoaLocationFactory : () -> MutableLiveData<Point?> {
    /**
     * No initial value. Value reads null until a location is estimated.
     */
    override fun invoke(): MutableLiveData<Point?> {
        return MutableLiveData()
    }
}
