/*
 * Storage occupancy levels, each holding an android.graphics.Color int: green for low, yellow for
 * middle and red for high.
 */
package com.quatevik.krakendoa.data.models

import android.graphics.Color

sealed class TilesStorageCapacityUiState(val color: Int) {
    object Low : TilesStorageCapacityUiState(color = Color.GREEN)
    object Middle : TilesStorageCapacityUiState(color = Color.YELLOW)
    object High : TilesStorageCapacityUiState(color = Color.RED)
}
