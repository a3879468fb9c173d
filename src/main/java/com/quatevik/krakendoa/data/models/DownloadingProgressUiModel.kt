/*
 * Tile download progress that turns downloaded and required counts into an integer percentage and
 * a progress state.
 */
package com.quatevik.krakendoa.data.models

data class DownloadingProgressUiModel(
    val requiredTiles: Long = 0,
    val downloadedTiles: Long = 0,
) {
    /**
     * Truncates toward zero: 1 of 3 tiles gives 33, and zero required tiles gives 0.
     */
    val percentage: Int
        get() = if (requiredTiles > 0) (downloadedTiles * 100.0 / requiredTiles).toInt() else 0

    val state: DownloadingProgressUiState
        get() {
            // Error is never returned here; a percentage outside 0..100, such as 150 when
            // downloaded exceeds required, throws instead.
            return when (percentage) {
                in 0..0 -> DownloadingProgressUiState.Started
                in 1..99 -> DownloadingProgressUiState.Downloading
                100 -> DownloadingProgressUiState.Done
                else -> throw IllegalArgumentException("Invalid progress value: $percentage")
            }
        }
}
