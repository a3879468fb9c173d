package com.quatevik.krakendoa.domain;

import com.quatevik.krakendoa.data.repositories.SearchPlacesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class SearchPlacesUseCase_Factory implements Factory<SearchPlacesUseCase> {
  private final Provider<SearchPlacesRepository> searchPlacesRepositoryProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private final Provider<CoroutineDispatcher> defaultDispatcherProvider;

  public SearchPlacesUseCase_Factory(
      Provider<SearchPlacesRepository> searchPlacesRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider) {
    this.searchPlacesRepositoryProvider = searchPlacesRepositoryProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.defaultDispatcherProvider = defaultDispatcherProvider;
  }

  @Override
  public SearchPlacesUseCase get() {
    return newInstance(searchPlacesRepositoryProvider.get(), ioDispatcherProvider.get(), defaultDispatcherProvider.get());
  }

  public static SearchPlacesUseCase_Factory create(
      Provider<SearchPlacesRepository> searchPlacesRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider) {
    return new SearchPlacesUseCase_Factory(searchPlacesRepositoryProvider, ioDispatcherProvider, defaultDispatcherProvider);
  }

  public static SearchPlacesUseCase newInstance(SearchPlacesRepository searchPlacesRepository,
      CoroutineDispatcher ioDispatcher, CoroutineDispatcher defaultDispatcher) {
    return new SearchPlacesUseCase(searchPlacesRepository, ioDispatcher, defaultDispatcher);
  }
}
