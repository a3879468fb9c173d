/*
 * Forwards each Unit tick of the collected flow to the view model's _onRefreshHeatmap, so the
 * upstream flow alone sets how often the heatmap refreshes.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class HeatmapRefreshCollector(
    private val viewModel: MapViewModel
) : FlowCollector<Unit> {
    /**
     * Re-setting Unit on each tick still notifies observers, so the heatmap refreshes every poll.
     */
    override suspend fun emit(value: Unit) {
        viewModel._onRefreshHeatmap.value = Unit
    }
}
