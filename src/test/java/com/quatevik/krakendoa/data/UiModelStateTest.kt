/*
 * Pins the state rules of DownloadingProgressUiModel and TilesStorageCapacityUiModel with values
 * at and beside their boundaries; for the download model, the first argument is the required count
 * and the second the downloaded one.
 */
package com.quatevik.krakendoa.data

import com.quatevik.krakendoa.data.models.DownloadingProgressUiModel
import com.quatevik.krakendoa.data.models.DownloadingProgressUiState
import com.quatevik.krakendoa.data.models.TilesStorageCapacityUiModel
import com.quatevik.krakendoa.data.models.TilesStorageCapacityUiState
import org.junit.Assert.assertEquals
import org.junit.Test

class UiModelStateTest {
    @Test
    fun downloadProgressStates() {
        // 0 of 0 counts as Started rather than Done, even though both counts are equal.
        assertEquals(DownloadingProgressUiState.Started, DownloadingProgressUiModel(0, 0).state)
        assertEquals(DownloadingProgressUiState.Downloading, DownloadingProgressUiModel(1000, 999).state)
        // 999 of 1000 gives 99, so the percentage is truncated rather than rounded to 100.
        assertEquals(99, DownloadingProgressUiModel(1000, 999).percentage)
        assertEquals(DownloadingProgressUiState.Done, DownloadingProgressUiModel(40, 40).state)
    }

    @Test(expected = IllegalArgumentException::class)
    fun moreTilesThanRequiredIsRejected() {
        DownloadingProgressUiModel(10, 11).state
    }

    @Test
    fun tileCapacityBands() {
        // 309 is still Low and 310 is already Middle; 710 and 5000 both fall in High.
        assertEquals(TilesStorageCapacityUiState.Low, TilesStorageCapacityUiModel(309).state)
        assertEquals(TilesStorageCapacityUiState.Middle, TilesStorageCapacityUiModel(310).state)
        assertEquals(TilesStorageCapacityUiState.High, TilesStorageCapacityUiModel(710).state)
        assertEquals(TilesStorageCapacityUiState.High, TilesStorageCapacityUiModel(5000).state)
    }
}
