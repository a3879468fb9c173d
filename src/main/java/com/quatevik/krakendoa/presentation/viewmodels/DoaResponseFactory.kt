package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import com.quatevik.krakendoa.data.models.responses.KrakenDoaResponse

/**
 *  A list of the most recent DOA Response.
 */
internal object DoaResponseFactory : () -> MutableLiveData<List<KrakenDoaResponse>> {
    /**
     * No initial value. Value reads null until the first list is posted.
     */
    override fun invoke(): MutableLiveData<List<KrakenDoaResponse>> {
        return MutableLiveData()
    }
}
