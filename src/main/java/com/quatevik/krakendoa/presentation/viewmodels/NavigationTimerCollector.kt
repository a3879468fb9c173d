/*
 * On each tick of a Unit flow, moves the view model's navigation destination to the current DOA
 * estimate while navigation is started. It reads navigationStarted, estimatedDOALocation and
 * lastEstimatedDOALocation on the collecting context. It then switches to mainDispatcher to call
 * both setters. lastEstimatedDOALocation is the reference that each new estimate is compared with.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import com.quatevik.krakendoa.presentation.activities.oneHundredMetersLng
import com.quatevik.krakendoa.presentation.activities.oneHundredMetersLtd
import kotlin.math.abs
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class NavigationTimerCollector(
    private val viewModel: MapViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Throws if navigationStarted holds no value; its factory seeds false.
        val navigationStarted = viewModel.navigationStarted.value!!
        val lastEstimated = viewModel.lastEstimatedDOALocation.value
        val estimated = viewModel.estimatedDOALocation.value

        // All three values are read before this check, so the non-null assertion runs even while
        // navigation is off.
        if (!navigationStarted) return

        if (lastEstimated != null && estimated != null) {
            // Only move the destination once the estimate has shifted by about a tenth of 100 m
            if (abs(estimated.latitude() - lastEstimated.latitude()) > oneHundredMetersLtd / 10.0 ||
                abs(estimated.longitude() - lastEstimated.longitude()) > oneHundredMetersLng / 10.0) {
                // The reference advances only here, so small drifts add up until one crosses the
                // threshold on either axis.
                withContext(viewModel.mainDispatcher) {
                    viewModel.setNavigationDestinationPoint(estimated)
                    viewModel.setLastEstimatedDOALocation(estimated)
                }
            }
        } else {
            // With no earlier reference, the first estimate becomes both destination and
            // reference.
            withContext(viewModel.mainDispatcher) {
                // The null test sits inside withContext, so a tick with no estimate still switches
                // to the main dispatcher and changes nothing.
                if (estimated != null) {
                    viewModel.setNavigationDestinationPoint(estimated)
                    viewModel.setLastEstimatedDOALocation(estimated)
                }
            }
        }
    }
}
