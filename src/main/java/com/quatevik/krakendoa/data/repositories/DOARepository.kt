package com.quatevik.krakendoa.data.repositories

import com.quatevik.krakendoa.data.models.responses.KrakenDoaResponse
import com.quatevik.krakendoa.data.remote.api.DoaApi

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class DOARepository @Inject constructor(
    private val doaApi: DoaApi,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher
) {
    /**
     * Fetch the DOA values from the Kraken and parse them.
     */
    suspend fun getDoa(): List<KrakenDoaResponse> {
        var doaResponse: List<KrakenDoaResponse>
        withContext(ioDispatcher) {
            val doaValues = doaApi.getDoa()

            withContext(defaultDispatcher) {
                doaResponse = doaValues.tryParseDoa()
                // Delaying inside the call makes every getDoa last at least 100 ms after the
                // fetch, which paces callers that poll in a loop.
                delay(GET_DOA_POLLING_DELAY)
            }
        }
        return doaResponse
    }

    /**
     * Refresh the heatmap plot on the UI at a reasonable interval.
     */
    suspend fun refreshHeatmapTicker(): Flow<Unit> = flow {
        // Never completes on its own; it ends only when the collector is cancelled.
        while (true) {
            delay(1000)
            emit(Unit)
        }
    }

    suspend fun updateNavigationFlow(initialDelayMillis: Long, periodMillis: Long): Flow<Unit> {
        return flow {
            // The first tick comes after initialDelayMillis, then one every periodMillis.
            delay(initialDelayMillis)
            emit(Unit)

            while (true) {
                delay(periodMillis)
                emit(Unit)
            }
        }
    }

    private fun String.tryParseDoa(): List<KrakenDoaResponse> {
        // Whitespace after a comma stays inside a record, and any other whitespace separates
        // records, e.g. "1, 2 3, 4" becomes ["1, 2", "3, 4"].
        val regex = "(?<!,)\\s".toRegex()

        val records = this.split(regex)

        val krakenDoaResponseArray = arrayListOf<KrakenDoaResponse>()

        for (i in records.indices) {
            val fields = records[i].split(", ")

            //  TODO Make this initial check more meaningful
            //   check if the value returned has a single element, in that case we should soft fail
            if (fields.size == 1) continue

            // Skip records that are too short to hold all power values
            if (fields.size < 17 + DOA_ARRAY_LAST_INDEX + 1) continue

            // The length check guarantees at least 377 fields, since pwr reads 360 values at
            // indices 17 to 376. So only a malformed number can fail here.
            try {
                krakenDoaResponseArray.add(
                    KrakenDoaResponse(
                        doaTimestamp = fields[0].toLong(),
                        confidence = fields[2].toDouble(),
                        power = fields[3].toFloat(),
                        frequency = fields[4].toLong(),
                        antType = fields[5],
                        latency = fields[6].toInt(),
                        stnId = fields[7],
                        // The power values start at index 17
                        doaArray = FloatArray(DOA_ARRAY_LAST_INDEX + 1) { i -> fields[i + 17].toFloat() },
                        krakenBearing = fields[10].toFloat(),
                        krakenLtd = fields[8].toDouble(),
                        krakenLng = fields[9].toDouble()
                    )
                )
            } catch (e: NumberFormatException) {
                // Skip records with malformed numeric fields
                continue
            }
        }

        // Empty or fully malformed input yields an empty list. Records keep their input order.
        return krakenDoaResponseArray
    }

    companion object {
        // Highest index of the power values array
        private const val DOA_ARRAY_LAST_INDEX = 359

        // Wait 100 ms in between polling for DOA data
        internal const val GET_DOA_POLLING_DELAY = 100L
    }
}
