/*
 * Tile storage use as a percentage of a fixed 1000-tile limit, grouped into low, middle and high
 * states.
 */
package com.quatevik.krakendoa.data.models

data class TilesStorageCapacityUiModel(
    val tilesLoaded: Long = 0,
    ) {
    /**
     * Integer division truncates: 305 tiles gives 30, and 1500 gives 150.
     */
    val occupancyPercentage: Int
        get() = (tilesLoaded * 100 / MAX_TILES_COUNT).toInt()

    val state: TilesStorageCapacityUiState
        get() {
            val occupancy = occupancyPercentage
            // A value above 100 or below 0 falls through to else and also maps to High.
            return when {
                occupancy in 0..30 -> TilesStorageCapacityUiState.Low
                occupancy in 31..70 -> TilesStorageCapacityUiState.Middle
                occupancy in 71..100 -> TilesStorageCapacityUiState.High
                else -> TilesStorageCapacityUiState.High
            }
        }

    companion object {
        const val MAX_TILES_COUNT = 1000
    }
}
