/*
 * Fixed set of download progress states; the percentage mapping produces only the first three.
 */
package com.quatevik.krakendoa.data.models

sealed class DownloadingProgressUiState {
    object Started : DownloadingProgressUiState()
    object Downloading : DownloadingProgressUiState()
    object Done : DownloadingProgressUiState()
    object Error : DownloadingProgressUiState()
}
