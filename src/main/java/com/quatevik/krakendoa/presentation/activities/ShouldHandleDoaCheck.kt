package com.quatevik.krakendoa.presentation.activities

/**
 * Checks whether a DoA should be handled at the given vehicle speed.
 */
internal class ShouldHandleDoaCheck(
    private val activity: MainActivity,
    private val vehicleSpeed: Float
) {
    /**
     * The decision is made by the activity from the speed captured when this check was built.
     */
    suspend operator fun invoke(): Boolean = activity.shouldHandleDoa(vehicleSpeed)
}
