package com.quatevik.krakendoa.presentation.viewmodels

import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatevik.krakendoa.data.models.DoaButtonColorState
import com.quatevik.krakendoa.data.models.LocationModel
import com.quatevik.krakendoa.data.models.MetricsUnit
import com.quatevik.krakendoa.data.models.responses.KrakenDoaResponse
import com.quatevik.krakendoa.data.repositories.ConnectivityRepository
import com.quatevik.krakendoa.data.repositories.DOARepository
import com.quatevik.krakendoa.data.repositories.DynamicMapStyleRepository
import com.quatevik.krakendoa.data.repositories.PreferencesRepository
import com.quatevik.krakendoa.data.utils.LocationLiveData
import com.quatevik.krakendoa.domain.SearchPlacesUseCase
import com.quatevik.krakendoa.presentation.uiModels.SearchPlaceUiModel
import com.quatevik.krakendoa.presentation.utils.AngleAverager
import com.mapbox.geojson.Point
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOn
import timber.log.Timber

/**
 * Holds map-screen state as LiveData so it survives configuration changes. Polling jobs run in
 * viewModelScope and end when the ViewModel is cleared.
 */
class MapViewModel @AssistedInject constructor(
    @Assisted savedStateHandle: SavedStateHandle,
    private val dynamicMapStyleRepository: DynamicMapStyleRepository,
    private val doaRepository: DOARepository,
    private val preferencesRepository: PreferencesRepository,
    private val locationLiveData: LocationLiveData,
    private val sharedPref: SharedPreferences,
    private val searchPlacesUseCase: SearchPlacesUseCase,
    private val connectivityRepository: ConnectivityRepository,
    private val defaultDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
    private val mainDispatcher: CoroutineDispatcher
) : ViewModel() {
    /**
     * Built on first use and never rebuilt, so a changed window size applies only to a new
     * ViewModel. A stored value that is not an integer makes toInt throw here.
     */
    private val averager: AngleAverager by lazy {
        AngleAverager(
            sharedPref.getString("pref_bearing_average_size", "150")?.toInt() ?: 150
        )
    }

    private var doaPollingJob: Job? = null
    private var heatmapPollingJob: Job? = null
    private var navPollingJob: Job? = null

    private val _cancelNavigationClickedLiveData: MutableLiveData<Boolean?> by lazy {
        MutableLiveData<Boolean?>(false)
    }
    val cancelNavigationClickedLiveData: LiveData<Boolean?>
        get() = _cancelNavigationClickedLiveData

    fun cancelNavigationClicked(isClicked: Boolean) {
        _cancelNavigationClickedLiveData.value = isClicked
    }

    private val _estimatedDOALocation: MutableLiveData<Point?> by lazy {
        MutableLiveData<Point?>(null)
    }

    val estimatedDOALocation: LiveData<Point?>
        get() = _estimatedDOALocation

    fun setEstimatedLocation(estimatedLocation: Point) {
        _estimatedDOALocation.value = estimatedLocation
    }

    private val _lastEstimatedDOALocation: MutableLiveData<Point?> by lazy {
        MutableLiveData<Point?>(null)
    }

    val lastEstimatedDOALocation: LiveData<Point?>
        get() = _lastEstimatedDOALocation

    fun setLastEstimatedDOALocation(lastEstimatedLocation: Point) {
        _lastEstimatedDOALocation.value = lastEstimatedLocation
    }

    private val _isDoaUpdating: MutableLiveData<Boolean?> by lazy {
        MutableLiveData<Boolean?>(false)
    }
    val isDoaUpdating: LiveData<Boolean?>
        get() = _isDoaUpdating

    fun dOAUpdating(isUpdating: Boolean) {
        _isDoaUpdating.value = isUpdating
    }

    private val _doaStarted: MutableLiveData<Boolean?> by lazy {
        MutableLiveData<Boolean?>(false)
    }
    val doaStarted: LiveData<Boolean?>
        get() = _doaStarted

    fun enableDOA(enable: Boolean) {
        _doaStarted.value = enable
    }

    // -1 marks that no zoom has been saved yet
    private val _savedCameraZoom: MutableLiveData<Double?> by lazy {
        MutableLiveData<Double?>(
            sharedPref.getFloat("saved_camera_zoom", -1f).takeUnless { it == -1f }?.toDouble()
        )
    }

    val savedCameraZoom: LiveData<Double?>
        get() = _savedCameraZoom

    fun saveCameraZoom(newZoom: Double) {
        println(" flyToCenterUseCase(): viewModel saveCameraZoom newZoom - $newZoom")
        _savedCameraZoom.value = newZoom
        // The zoom is stored as a Float, so the value read back may differ slightly from the
        // Double set here. apply() writes in the background.
        sharedPref.edit().putFloat("saved_camera_zoom", newZoom.toFloat()).apply()
    }

    /**
     * Exposes the injected LocationLiveData as is; this class adds no transformation.
     */
    private val _currentLocation: LocationLiveData by lazy { locationLiveData }
    val currentLocation: LiveData<LocationModel>
        get() = _currentLocation

    private val _onRefreshHeatmap: MutableLiveData<Unit?> by lazy {
        MutableLiveData<Unit?>(null)
    }

    val onRefreshHeatmap: LiveData<Unit?>
        get() = _onRefreshHeatmap

    /**
     * All three collectors run on the IO dispatcher, so they must use postValue; setting value
     * directly there would throw off the main thread.
     */
    init {
        viewModelScope.launch(ioDispatcher) {
            dynamicMapStyleRepository.scheduleCheckDayNight()
            dynamicMapStyleRepository.observeDayModeAndMapStyle().collect { (dayNightMode, mapStyle) ->
                _currentMapStyle.postValue(mapStyle.getStyleUri(dayNightMode))
            }
        }
        viewModelScope.launch(ioDispatcher) {
            dynamicMapStyleRepository.observeDayModeAndNavigationMapStyle().collect { (dayNightMode, navigationMapStyle) ->
                _currentNavigationMapStyle.postValue(navigationMapStyle.getStyleUri(dayNightMode))
            }
        }
        viewModelScope.launch(ioDispatcher) {
            preferencesRepository.observePrefMeasurementUnits().collect {
                _measurementUnit.postValue(it)
                _isScalebarMetric.postValue(it == MetricsUnit.METRIC)
            }
        }
    }

    /**
     * Seeded with one entry so observers get a non-empty list before the first poll returns.
     */
    private val _doaResponse: MutableLiveData<List<KrakenDoaResponse>?> by lazy {
        MutableLiveData<List<KrakenDoaResponse>?>(
            listOf(
                KrakenDoaResponse(
                    lat = 0.0,
                    lon = 0.0,
                    60.0f,
                    3.0
                )
            )
        )
    }
    val doaResponse: LiveData<List<KrakenDoaResponse>?>
        get() = _doaResponse

    fun startDoaPolling() {
        doaPollingJob = viewModelScope.launch(defaultDispatcher) {
            // The flag is re-read on every pass, so enableDOA(false) ends the loop after the
            // current request. It is never null: it starts as false and enableDOA takes a non-null
            // Boolean.
            while (_doaStarted.value!!) {
                try {
                    val x = doaRepository.getDoa()
                    // LiveData.value may only be set on the main thread, so the result is handed
                    // to mainDispatcher.
                    withContext(mainDispatcher) {
                        _doaResponse.value = x
                    }
                } catch (e: Exception) {
                    Timber.d("Doa exception", "Exception while observing DOA: $e")
                }
            }
        }
        // This launch uses viewModelScope's main dispatcher, so setting value below is allowed.
        // flowOn moves only the ticker upstream onto IO. The while loop starts collecting again if
        // the ticker flow completes.
        heatmapPollingJob = viewModelScope.launch {
            while (_doaStarted.value!!) {
                doaRepository.refreshHeatmapTicker().flowOn(ioDispatcher).collect {
                    _onRefreshHeatmap.value = Unit
                }
            }
        }
    }

    /**
     * This does not clear doaStarted. A later startDoaPolling still needs enableDOA(true) first,
     * or its loops exit at once.
     */
    fun stopDOAPolling() {
        heatmapPollingJob?.cancel()
        doaPollingJob?.cancel()
    }

    suspend fun resetAverager() = withContext(Dispatchers.Default) {
        averager.resetAverager()
    }

    suspend fun getAveragedBearing(
        inputBearing: Float,
        confidence: Double,
        freqActive: Boolean
    ): Float =
        withContext(Dispatchers.Default) {
            // The Kalman preference defaults to on. With it off, the raw bearing passes through
            // and the averager is never touched.
            if (sharedPref.getBoolean("pref_useKalman", true)) {
                // A sample is added only while a frequency is active. Otherwise the current
                // average is returned unchanged, so stale readings do not skew it.
                if (freqActive) {
                    averager.addAngleAndGetAverage(
                        inputBearing,
                        confidence
                    )
                } else {
                    averager.getAverageAngle()
                }.toFloat()
            } else {
                inputBearing
            }
        }

    suspend fun isAvoidHighways(): Boolean =
        withContext(Dispatchers.IO) {
            sharedPref.getBoolean("pref_navigation_avoid_highways", false)
        }

    suspend fun isAvoidTollRoads(): Boolean =
        withContext(Dispatchers.IO) {
            sharedPref.getBoolean("pref_navigation_avoid_toll_roads", false)
        }

    private val _doaButtonColorState: MutableLiveData<DoaButtonColorState?> by lazy {
        MutableLiveData<DoaButtonColorState?>(null)
    }
    val doaButtonColorState: LiveData<DoaButtonColorState?>
        get() = _doaButtonColorState

    /**
     * postValue lets this be called from any thread. If several posts happen before the main
     * thread runs, only the last is delivered.
     */
    fun setDoaButtonColorState(state: DoaButtonColorState) {
        _doaButtonColorState.postValue(state)
    }

    private val _isScalebarMetric: MutableLiveData<Boolean?> by lazy {
        MutableLiveData<Boolean?>(null)
    }
    val isScalebarMetric: LiveData<Boolean?>
        get() = _isScalebarMetric

    private val _measurementUnit: MutableLiveData<MetricsUnit?> by lazy {
        MutableLiveData<MetricsUnit?>(null)
    }
    val measurementUnit: LiveData<MetricsUnit?>
        get() = _measurementUnit

    private val _navigationStated: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>(false)
    }
    val navigationStarted: LiveData<Boolean>
        get() = _navigationStated

    fun navigationStarted() {
        _navigationStated.value = true
    }

    fun setNavigationFinished() {
        _navigationStated.value = false
    }

    private val _navigationDestinationPoint: MutableLiveData<Point?> by lazy {
        MutableLiveData<Point?>(null)
    }
    val navigationDestinationPoint: LiveData<Point?>
        get() = _navigationDestinationPoint

    fun setNavigationDestinationPoint(
        destination: Point
    ) {
        _navigationDestinationPoint.value = destination
    }

    private val _searchPlaces: MutableLiveData<List<SearchPlaceUiModel?>?> by lazy {
        MutableLiveData<List<SearchPlaceUiModel?>?>(listOf())
    }
    val searchPlaces: LiveData<List<SearchPlaceUiModel?>?>
        get() = _searchPlaces

    /**
     * Each call starts its own collection and posts every emitted result list. An empty query is
     * the default.
     */
    fun searchPlaces(query: String = "") {
        viewModelScope.launch {
            searchPlacesUseCase(query).collect {
                _searchPlaces.postValue(it)
            }
        }
    }

    private val _selectedPlace: MutableLiveData<SearchPlaceUiModel?> by lazy {
        MutableLiveData<SearchPlaceUiModel?>(null)
    }
    val selectedPlace: LiveData<SearchPlaceUiModel?>
        get() = _selectedPlace

    fun selectPlace(selectedPlace: SearchPlaceUiModel) {
        viewModelScope.launch {
            _selectedPlace.value = selectedPlace
        }
    }

    private val _locationSearched: MutableLiveData<Point?> by lazy {
        MutableLiveData<Point?>(null)
    }
    val locationSearched: LiveData<Point?>
        get() = _locationSearched

    fun onLocationSearched(place: Point) {
        _locationSearched.value = place
    }

    private val _currentMapStyle: MutableLiveData<String?> by lazy {
        MutableLiveData<String?>(null)
    }
    val currentMapStyle: LiveData<String?>
        get() = _currentMapStyle

    private val _currentNavigationMapStyle: MutableLiveData<String?> by lazy {
        MutableLiveData<String?>(null)
    }
    val currentNavigationMapStyle: LiveData<String?>
        get() = _currentNavigationMapStyle

    /**
     * The job is kept so stopNavigationTimer can cancel it.
     */
    fun startNavigationTimer() {
        navPollingJob = viewModelScope.launch(defaultDispatcher) {
            doaRepository.updateNavigationFlow(0L, 30000L).collect {
                // The heatmap is refreshed only when the flow emits true.
                if (it) {
                    doaRepository.refreshHeatmap()
                }
            }
        }
    }

    fun stopNavigationTimer() {
        navPollingJob?.cancel()
    }

    /**
     * Dagger generates this factory. Only the SavedStateHandle is passed at creation; every other
     * dependency is injected.
     */
    @AssistedFactory
    interface Factory {
        fun create(savedStateHandle: SavedStateHandle): MapViewModel
    }

    override fun onCleared() {
        Log.d("viewmodelfixes", "onCleared called")
        super.onCleared()
    }
}
