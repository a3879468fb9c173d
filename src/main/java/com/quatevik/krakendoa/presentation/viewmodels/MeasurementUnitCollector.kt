/*
 * Receives each MetricsUnit a flow emits and, inside one switch to the view model's
 * mainDispatcher, stores it and derives the scalebar flag from it.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import com.quatevik.krakendoa.data.models.MetricsUnit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class MeasurementUnitCollector(private val viewModel: MapViewModel) : FlowCollector<MetricsUnit> {
    override suspend fun emit(value: MetricsUnit) {
        withContext(viewModel.mainDispatcher) {
            viewModel._measurementUnit.value = value
            // Any unit other than MetricsUnit.Metric sets the flag to false.
            viewModel._isScalebarMetric.value = (value == MetricsUnit.Metric)
        }
    }
}
