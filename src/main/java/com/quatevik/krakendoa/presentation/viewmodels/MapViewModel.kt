/*
 * Holds the map screen's state as LiveData: camera zoom, DOA estimates and responses, navigation,
 * place search, map styles and measurement units. Creating it starts three coroutines on the IO
 * dispatcher that collect map-style and unit flows into collector objects bound to this view
 * model. startDoaPolling runs two loops that keep going only while the doaStarted flag is true, so
 * enableDOA(true) must come first or both loops end at once. Bearing smoothing goes through a
 * lazily built AngleAverager, and navigation refresh runs as its own cancellable job.
 */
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOn
import timber.log.Timber

/**
 * Built through the assisted Factory below: the caller passes the SavedStateHandle and the
 * injection graph supplies every other dependency.
 */
class MapViewModel @AssistedInject constructor(
    @Assisted savedStateHandle: SavedStateHandle,
    private val dynamicMapStyleRepository: DynamicMapStyleRepository,
    private val doaRepository: DOARepository,
    private val preferencesRepository: PreferencesRepository,
    private val locationLiveData: LocationLiveData,
    private val sharedPref: SharedPreferences,
    private val searchPlacesUseCase: SearchPlacesUseCase,
    internal val connectivityRepository: ConnectivityRepository,
    internal val defaultDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
    internal val mainDispatcher: CoroutineDispatcher
) : ViewModel() {
    /**
     * Built on first use, so the window size is read from preferences only once; changing the
     * preference later has no effect on this instance. The preference holds a string, which is why
     * it is parsed with toInt, and 150 is used when nothing is stored.
     */
    private val averager: AngleAverager by lazy {
        AngleAverager(
            sharedPref.getString("pref_bearing_average_size", "150")?.toInt() ?: 150
        )
    }

    /**
     * The polling and timer jobs are kept so the matching stop methods can cancel them.
     */
    private var doaPollingJob: Job? = null
    private var heatmapPollingJob: Job? = null
    private var navPollingJob: Job? = null

    /**
     * Each backing LiveData is created by the initializer given to lazy, on the first access
     * through either the private or the public property.
     */
    private val _cancelNavigationClickedLiveData by lazy(CancelNavigationClickedLiveDataFactory)
    val cancelNavigationClickedLiveData: LiveData<Boolean>
        get() = _cancelNavigationClickedLiveData

    fun cancelNavigationClicked(isClicked: Boolean) {
        _cancelNavigationClickedLiveData.value = isClicked
    }

    private val _estimatedDOALocation by lazy(EstimatedDoaLocationFactory)

    val estimatedDOALocation: LiveData<Point?>
        get() = _estimatedDOALocation

    fun setEstimatedLocation(estimatedLocation: Point?) {
        _estimatedDOALocation.value = estimatedLocation
    }

    private val _lastEstimatedDOALocation by lazy(LastEstimatedDoaLocationFactory)

    val lastEstimatedDOALocation: LiveData<Point?>
        get() = _lastEstimatedDOALocation

    fun setLastEstimatedDOALocation(lastEstimatedLocation: Point) {
        _lastEstimatedDOALocation.value = lastEstimatedLocation
    }

    private val _isDoaUpdating by lazy(IsDoaUpdatingFactory)
    fun isDoaUpdating(): LiveData<Boolean> = _isDoaUpdating

    fun dOAUpdating(isUpdating: Boolean) {
        _isDoaUpdating.value = isUpdating
    }

    private val _doaStarted by lazy(DoaStartedFactory)
    val doaStarted: LiveData<Boolean>
        get() = _doaStarted

    fun enableDOA(enable: Boolean) {
        _doaStarted.value = enable
    }

    // -1 marks that no zoom has been saved yet
    private val _savedCameraZoom: MutableLiveData<Double?> by lazy {
        // takeUnless turns the -1 sentinel into null, so observers see no saved zoom; a stored
        // 12.5f comes out as 12.5.
        MutableLiveData<Double?>(
            sharedPref.getFloat("saved_camera_zoom", -1f).takeUnless { it == -1f }?.toDouble()
        )
    }

    val savedCameraZoom: LiveData<Double?>
        get() = _savedCameraZoom

    fun saveCameraZoom(newZoom: Double) {
        println(" flyToCenterUseCase(): viewModel saveCameraZoom newZoom - $newZoom")
        // The LiveData is updated before the write, so observers see the new zoom at once; apply()
        // then writes asynchronously. The value is stored as a Float, so digits beyond float
        // precision are lost on the next launch.
        _savedCameraZoom.value = newZoom
        sharedPref.edit().putFloat("saved_camera_zoom", newZoom.toFloat()).apply()
    }

    /**
     * The injected LocationLiveData is exposed as it is, so every observer shares the same
     * location source.
     */
    private val _currentLocation: LocationLiveData by lazy { locationLiveData }
    val currentLocation: LiveData<LocationModel>
        get() = _currentLocation

    /**
     * Internal rather than private, so code elsewhere in the module can set this value.
     */
    internal val _onRefreshHeatmap by lazy(OnRefreshHeatmapFactory)

    val onRefreshHeatmap: LiveData<Unit>
        get() = _onRefreshHeatmap

    /**
     * All three collectors run on the IO dispatcher; they set their LiveData on mainDispatcher.
     */
    init {
        viewModelScope.launch(ioDispatcher) {
            // Runs in the same coroutine as the collection below, so collection only starts after
            // this call returns.
            dynamicMapStyleRepository.scheduleCheckDayNight()
            dynamicMapStyleRepository.observeDayModeAndMapStyle().collect(MapStyleCollector(this@MapViewModel))
        }
        viewModelScope.launch(ioDispatcher) {
            dynamicMapStyleRepository.observeDayModeAndNavigationMapStyle().collect(NavigationStyleCollector(this@MapViewModel))
        }
        viewModelScope.launch(ioDispatcher) {
            preferencesRepository.observePrefMeasurementUnits().collect(MeasurementUnitCollector(this@MapViewModel))
        }
    }

    internal val _doaResponse by lazy(DoaResponseFactory)
    val doaResponse: LiveData<List<KrakenDoaResponse>>
        get() = _doaResponse

    fun startDoaPolling() {
        // The returned job is stored so stopDOAPolling can end the loop even while it is suspended
        // in getDoa.
        doaPollingJob = viewModelScope.launch(defaultDispatcher) {
            // The flag is re-read on every pass, so enableDOA(false) ends the loop after the
            // current request. It is never null: it starts as false and enableDOA takes a non-null
            // Boolean. isActive ends it once the job is cancelled, as the catch below also
            // swallows the CancellationException.
            while (isActive && _doaStarted.value!!) {
                try {
                    val doaList = doaRepository.getDoa()
                    withContext(mainDispatcher) {
                        // Switches to mainDispatcher before handing the list on, so whatever the
                        // update sets happens on the main thread.
                        DoaResponseUpdate(this@MapViewModel, doaList)()
                    }
                } catch (e: Exception) {
                    Timber.d("Doa exception: Exception while observing DOA: $e")
                    // A failed request ends before the repository's pause, so the loop waits as
                    // long here rather than retrying at once.
                    delay(DOARepository.GET_DOA_POLLING_DELAY)
                }
            }
        }
        // viewModelScope launches on the main dispatcher, and flowOn moves only the ticker's
        // upstream work to ioDispatcher. The flag is rechecked only when a ticker flow completes,
        // so while the ticker keeps emitting, ending this loop depends on cancelling the job.
        heatmapPollingJob = viewModelScope.launch {
            while (_doaStarted.value!!) {
                doaRepository.refreshHeatmapTicker().flowOn(ioDispatcher)
                    .collect(HeatmapRefreshCollector(this@MapViewModel))
            }
        }
    }

    /**
     * Cancels both jobs but leaves doaStarted unchanged; enableDOA(false) is a separate call.
     */
    fun stopDOAPolling() {
        heatmapPollingJob?.cancel()
        doaPollingJob?.cancel()
    }

    /**
     * Runs on Dispatchers.Default, like getAveragedBearing, so resets and updates to the averager
     * happen off the main thread.
     */
    suspend fun resetAverager() = withContext(Dispatchers.Default) {
        averager.resetAverager()
    }

    suspend fun getAveragedBearing(
        inputBearing: Float,
        confidence: Double,
        freqActive: Boolean
    ): Float =
        withContext(Dispatchers.Default) {
            // Smoothing is on unless pref_useKalman is set to false. With freqActive the bearing
            // is added to the averager together with its confidence, and the new average is
            // returned. Without it, the last average is returned and the input is ignored. With
            // smoothing off, the raw bearing is returned unchanged.
            if (sharedPref.getBoolean("pref_useKalman", true)) {
                if (freqActive) {
                    averager.addAngleAndGetAverage(
                        inputBearing.toDouble(),
                        confidence
                    )
                } else {
                    averager.getAverageAngle()
                }.toFloat()
            } else {
                inputBearing
            }
        }

    /**
     * Both navigation options default to false when they have never been set.
     */
    suspend fun isAvoidHighways(): Boolean =
        withContext(Dispatchers.IO) {
            sharedPref.getBoolean("pref_navigation_avoid_highways", false)
        }

    suspend fun isAvoidTollRoads(): Boolean =
        withContext(Dispatchers.IO) {
            sharedPref.getBoolean("pref_navigation_avoid_toll_roads", false)
        }

    private val _doaButtonColorState by lazy(DoaButtonColorStateFactory)
    val doaButtonColorState: LiveData<DoaButtonColorState>
        get() = _doaButtonColorState

    fun setDoaButtonColorState(state: DoaButtonColorState) {
        // postValue can be called from any thread, unlike the .value setters elsewhere. When
        // several values are posted before the main thread runs, observers receive only the last
        // one.
        _doaButtonColorState.postValue(state)
    }

    internal val _isScalebarMetric by lazy(IsScalebarMetricFactory)
    fun isScalebarMetric(): LiveData<Boolean> = _isScalebarMetric

    internal val _measurementUnit by lazy(MeasurementUnitFactory)
    val measurementUnit: LiveData<MetricsUnit>
        get() = _measurementUnit

    private val _navigationStarted by lazy(NavigationStartedFactory)
    val navigationStarted: LiveData<Boolean>
        get() = _navigationStarted

    fun navigationStarted() {
        // true marks navigation as running; setNavigationFinished sets it back to false.
        _navigationStarted.value = true
    }

    fun setNavigationFinished() {
        _navigationStarted.value = false
    }

    private val _navigationDestinationPoint by lazy(NavigationDestinationPointFactory)
    val navigationDestinationPoint: LiveData<Point>
        get() = _navigationDestinationPoint

    fun setNavigationDestinationPoint(
        destination: Point?
    ) {
        _navigationDestinationPoint.value = destination
    }

    internal val _searchPlaces by lazy(SearchPlacesFactory)
    val searchPlaces: LiveData<List<SearchPlaceUiModel>>
        get() = _searchPlaces

    private var searchJob: Job? = null

    /**
     * Each call cancels the previous search's collection, so only the newest query sets results.
     * An empty query is the default.
     */
    fun searchPlaces(query: String = "") {
        // Cancelling the old job stops its collection, so a slow earlier query cannot overwrite
        // the results of a newer one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            searchPlacesUseCase(query).collect(SearchPlacesCollector(this@MapViewModel))
        }
    }

    private val _selectedPlace by lazy(SelectedPlaceFactory)
    val selectedPlace: LiveData<SearchPlaceUiModel>
        get() = _selectedPlace

    fun selectPlace(selectedPlace: SearchPlaceUiModel) {
        viewModelScope.launch {
            // viewModelScope uses Dispatchers.Main.immediate, so a call made on the main thread
            // sets the value at once, and a call from another thread is moved to the main thread
            // first.
            _selectedPlace.value = selectedPlace
        }
    }

    private val _locationSearched by lazy(LocationSearchedFactory)
    val locationSearched: LiveData<Point?>
        get() = _locationSearched

    fun onLocationSearched(place: Point?) {
        _locationSearched.value = place
    }

    internal val _currentMapStyle by lazy(CurrentMapStyleFactory)
    val currentMapStyle: LiveData<String?>
        get() = _currentMapStyle

    internal val _currentNavigationMapStyle by lazy(CurrentNavigationMapStyleFactory)
    val currentNavigationMapStyle: LiveData<String?>
        get() = _currentNavigationMapStyle

    fun startNavigationTimer() {
        navPollingJob = viewModelScope.launch(defaultDispatcher) {
            // Collected on defaultDispatcher. The job handle is replaced on each call, and
            // stopNavigationTimer cancels only the job started most recently.
            doaRepository.updateNavigationFlow(0L, 30000L)
                .collect(NavigationTimerCollector(this@MapViewModel))
        }
    }

    fun stopNavigationTimer() {
        navPollingJob?.cancel()
    }

    /**
     * Assisted-injection entry point: create() takes the SavedStateHandle, and the generated
     * implementation supplies the remaining constructor arguments.
     */
    @AssistedFactory
    interface Factory {
        fun create(savedStateHandle: SavedStateHandle): MapViewModel
    }

    /**
     * Once the view model is cleared, viewModelScope cancels every coroutine it launched,
     * including the collectors, the polling loops, the search and the navigation timer.
     */
    override fun onCleared() {
        Log.d("viewmodelfixes", "onCleared called")
        super.onCleared()
    }
}
