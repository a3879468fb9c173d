/*
 * Implements () -> MutableLiveData<MetricsUnit> as a singleton object, so it can be passed
 * wherever such a function is accepted.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import com.quatevik.krakendoa.data.models.MetricsUnit

/**
 * Each call builds a new LiveData starting at Metric, so holders are never shared.
 */
internal object MeasurementUnitFactory : () -> MutableLiveData<MetricsUnit> {
    override operator fun invoke() = MutableLiveData(MetricsUnit.Metric)
}
