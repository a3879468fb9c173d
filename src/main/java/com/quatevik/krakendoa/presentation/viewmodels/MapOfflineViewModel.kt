/*
 * Holds the screen state for downloading a map region for offline use: the region name, the depth
 * bounds, the chosen maximum depth, and the download's progress, storage capacity and state. Each
 * value sits in a private MutableLiveData and is exposed only as read-only LiveData. Its setters
 * use value assignment, so they must run on the main thread. Call setDepthRange before
 * selectMaxDepth, or the selection uses the defaults of minimum 0 and range maxDepth. Instances
 * come from the assisted Factory, which supplies the SavedStateHandle.
 */
package com.quatevik.krakendoa.presentation.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.quatevik.krakendoa.data.models.DownloadingProgressUiModel
import com.quatevik.krakendoa.data.models.DownloadingProgressUiState
import com.quatevik.krakendoa.data.models.TilesStorageCapacityUiModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

class MapOfflineViewModel @AssistedInject constructor(@Assisted savedStateHandle: SavedStateHandle) :
    ViewModel() {
    @AssistedFactory
    interface Factory {
        fun create(savedStateHandle: SavedStateHandle): MapOfflineViewModel
    }

    /**
     * Upper depth bound; the initial range and the initial selected maximum both start at this
     * value.
     */
    val maxDepth = 30

    private val _enteredRegionName: MutableLiveData<String> by lazy { MutableLiveData("") }
    val enteredRegionName: LiveData<String> get() = _enteredRegionName
    fun setRegionName(regionName: String) {
        _enteredRegionName.value = regionName
    }

    private val _minDepth: MutableLiveData<Int> by lazy { MutableLiveData(0) }
    val minDepth: LiveData<Int> get() = _minDepth

    private val _depthRange: MutableLiveData<Int> by lazy { MutableLiveData(maxDepth) }
    val depthRange: LiveData<Int> get() = _depthRange
    /**
     * Makes the current zoom the minimum and keeps the remainder up to maxDepth as the range; zoom
     * 12 gives minimum 12 and range 18.
     */
    fun setDepthRange(currZoom: Int) {
        _minDepth.value = currZoom
        _depthRange.value = maxDepth - currZoom
    }

    private val _selectedMaxDepth: MutableLiveData<Int> by lazy { MutableLiveData(maxDepth) }
    val selectedMaxDepth: LiveData<Int> get() = _selectedMaxDepth
    // Maps a percentage (0..100) onto the depth range above the minimum depth.
    fun selectMaxDepth(progress: Int) {
        // With range 18, minimum 12 and progress 50, this gives 18*50/100 = 9, plus 12, for 21;
        // integer division truncates, so progress 33 gives 594/100 = 5, for 17.
        val selectedDepth = ((_depthRange.value ?: maxDepth) * progress / 100) + (_minDepth.value ?: 0)
        _selectedMaxDepth.value = selectedDepth
    }

    /**
     * Starts empty, so observers receive nothing until the first set call.
     */
    private val _currentDownloadingProgress: MutableLiveData<DownloadingProgressUiModel> by lazy { MutableLiveData() }
    val currentDownloadingProgress: LiveData<DownloadingProgressUiModel> get() =  _currentDownloadingProgress
    fun setCurrentDownloadingProgress(downloadingProgress: DownloadingProgressUiModel) {
        _currentDownloadingProgress.value = downloadingProgress
    }

    private val _currentTileStorageCapacity: MutableLiveData<TilesStorageCapacityUiModel> by lazy { MutableLiveData() }
    val currentTileStorageCapacity: LiveData<TilesStorageCapacityUiModel> get() = _currentTileStorageCapacity
    fun setCurrentTileStorageCapacity(tileStorageCapacity: TilesStorageCapacityUiModel) {
        _currentTileStorageCapacity.value = tileStorageCapacity
    }

    private val _currentDownloadingState: MutableLiveData<DownloadingProgressUiState> by lazy { MutableLiveData() }
    val currentDownloadingState: LiveData<DownloadingProgressUiState> get() = _currentDownloadingState
    fun setCurrentDownloadingState(state: DownloadingProgressUiState) {
        _currentDownloadingState.value = state
    }
}
