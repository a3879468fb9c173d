/*
 * Captures a list of DOA responses at construction and, when invoked, writes that same list into
 * the view model's _doaResponse, replacing whatever it held.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import com.quatevik.krakendoa.data.models.responses.KrakenDoaResponse

internal class DoaResponseUpdate(
    private val viewModel: MapViewModel,
    private val doaResponse: List<KrakenDoaResponse>
) {
    /**
     * Publishes the full response list at once; must run on the main thread.
     */
    operator fun invoke() {
        viewModel._doaResponse.value = doaResponse
    }
}
