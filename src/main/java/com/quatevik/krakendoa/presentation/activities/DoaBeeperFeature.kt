package com.quatevik.krakendoa.presentation.activities

import com.quatevik.krakendoa.data.models.responses.KrakenDoaResponse

/**
 * Runs the beeper feature of the tone generator for the power of the given DoA.
 */
internal class DoaBeeperFeature(
    private val activity: MainActivity,
    private val krakenDoa: KrakenDoaResponse
) {
    /**
     * Returns the Float result of the beeper feature for this DoA's power.
     */
    suspend operator fun invoke(): Float =
        activity.toneGenerator.doBeeperFeature(krakenDoa.power)
}
