/*
 * Keeps one Provider per MapViewModel dependency and joins their values with a SavedStateHandle
 * that the caller supplies at creation. The static create only stores the ten providers. get
 * resolves each of them at call time and hands the values, in constructor order, to newInstance,
 * which calls the MapViewModel constructor directly. Nothing is cached here, so whether two view
 * models share a dependency depends entirely on how that dependency's provider is scoped. The
 * three CoroutineDispatcher providers share one type, so only their position tells default, IO and
 * main apart.
 */
package com.quatevik.krakendoa.presentation.viewmodels;

import android.content.SharedPreferences;

import androidx.lifecycle.SavedStateHandle;

import com.quatevik.krakendoa.data.repositories.ConnectivityRepository;
import com.quatevik.krakendoa.data.repositories.DOARepository;
import com.quatevik.krakendoa.data.repositories.DynamicMapStyleRepository;
import com.quatevik.krakendoa.data.repositories.PreferencesRepository;
import com.quatevik.krakendoa.data.utils.LocationLiveData;
import com.quatevik.krakendoa.domain.SearchPlacesUseCase;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class MapViewModel_Factory {
  private final Provider<DynamicMapStyleRepository> dynamicMapStyleRepositoryProvider;

  private final Provider<DOARepository> doaRepositoryProvider;

  private final Provider<PreferencesRepository> preferencesRepositoryProvider;

  private final Provider<LocationLiveData> locationLiveDataProvider;

  private final Provider<SharedPreferences> sharedPrefProvider;

  private final Provider<SearchPlacesUseCase> searchPlacesUseCaseProvider;

  private final Provider<ConnectivityRepository> connectivityRepositoryProvider;

  /**
   * The default, IO and main dispatcher providers have the same type, so swapping two of them in
   * any argument list here would still compile but hand work to the wrong dispatcher.
   */
  private final Provider<CoroutineDispatcher> defaultDispatcherProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private final Provider<CoroutineDispatcher> mainDispatcherProvider;

  public MapViewModel_Factory(Provider<DynamicMapStyleRepository> dynamicMapStyleRepositoryProvider,
      Provider<DOARepository> doaRepositoryProvider,
      Provider<PreferencesRepository> preferencesRepositoryProvider,
      Provider<LocationLiveData> locationLiveDataProvider,
      Provider<SharedPreferences> sharedPrefProvider,
      Provider<SearchPlacesUseCase> searchPlacesUseCaseProvider,
      Provider<ConnectivityRepository> connectivityRepositoryProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider) {
    this.dynamicMapStyleRepositoryProvider = dynamicMapStyleRepositoryProvider;
    this.doaRepositoryProvider = doaRepositoryProvider;
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.locationLiveDataProvider = locationLiveDataProvider;
    this.sharedPrefProvider = sharedPrefProvider;
    this.searchPlacesUseCaseProvider = searchPlacesUseCaseProvider;
    this.connectivityRepositoryProvider = connectivityRepositoryProvider;
    this.defaultDispatcherProvider = defaultDispatcherProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.mainDispatcherProvider = mainDispatcherProvider;
  }

  /**
   * Each provider's get runs once per view model, left to right in constructor order; a provider
   * that throws stops creation before the later providers or the constructor are reached.
   */
  public MapViewModel get(SavedStateHandle savedStateHandle) {
    return newInstance(savedStateHandle, dynamicMapStyleRepositoryProvider.get(), doaRepositoryProvider.get(), preferencesRepositoryProvider.get(), locationLiveDataProvider.get(), sharedPrefProvider.get(), searchPlacesUseCaseProvider.get(), connectivityRepositoryProvider.get(), defaultDispatcherProvider.get(), ioDispatcherProvider.get(), mainDispatcherProvider.get());
  }

  /**
   * Stores the providers without resolving any of them; dependencies are first obtained when get
   * is called.
   */
  public static MapViewModel_Factory create(
      Provider<DynamicMapStyleRepository> dynamicMapStyleRepositoryProvider,
      Provider<DOARepository> doaRepositoryProvider,
      Provider<PreferencesRepository> preferencesRepositoryProvider,
      Provider<LocationLiveData> locationLiveDataProvider,
      Provider<SharedPreferences> sharedPrefProvider,
      Provider<SearchPlacesUseCase> searchPlacesUseCaseProvider,
      Provider<ConnectivityRepository> connectivityRepositoryProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider) {
    return new MapViewModel_Factory(dynamicMapStyleRepositoryProvider, doaRepositoryProvider, preferencesRepositoryProvider, locationLiveDataProvider, sharedPrefProvider, searchPlacesUseCaseProvider, connectivityRepositoryProvider, defaultDispatcherProvider, ioDispatcherProvider, mainDispatcherProvider);
  }

  /**
   * Takes values that are already resolved, so code that holds its dependencies can build a
   * MapViewModel without providers.
   */
  public static MapViewModel newInstance(SavedStateHandle savedStateHandle,
      DynamicMapStyleRepository dynamicMapStyleRepository, DOARepository doaRepository,
      PreferencesRepository preferencesRepository, LocationLiveData locationLiveData,
      SharedPreferences sharedPref, SearchPlacesUseCase searchPlacesUseCase,
      ConnectivityRepository connectivityRepository, CoroutineDispatcher defaultDispatcher,
      CoroutineDispatcher ioDispatcher, CoroutineDispatcher mainDispatcher) {
    // Arguments pass through unchanged and in order, so this call is where the list must match the
    // MapViewModel constructor.
    return new MapViewModel(savedStateHandle, dynamicMapStyleRepository, doaRepository, preferencesRepository, locationLiveData, sharedPref, searchPlacesUseCase, connectivityRepository, defaultDispatcher, ioDispatcher, mainDispatcher);
  }
}
