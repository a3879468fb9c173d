/*
 * Supplies SearchPlacesRepository objects to Dagger by combining an ExecutorCoroutineDispatcher, a
 * general CoroutineDispatcher and a Mapbox SearchEngine. get() resolves the three providers on
 * each call and forwards them to newInstance(), which calls the constructor. create() wraps the
 * providers in a new factory.
 */
package com.quatevik.krakendoa.data.repositories;

import com.mapbox.search.SearchEngine;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

public final class SearchPlacesRepository_Factory implements Factory<SearchPlacesRepository> {
  /**
   * Typed as ExecutorCoroutineDispatcher rather than plain CoroutineDispatcher, so Dagger resolves
   * it through a different binding key from the io dispatcher below.
   */
  private final Provider<ExecutorCoroutineDispatcher> mapboxSearchDispatcherProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private final Provider<SearchEngine> searchEngineProvider;

  public SearchPlacesRepository_Factory(
      Provider<ExecutorCoroutineDispatcher> mapboxSearchDispatcherProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<SearchEngine> searchEngineProvider) {
    this.mapboxSearchDispatcherProvider = mapboxSearchDispatcherProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.searchEngineProvider = searchEngineProvider;
  }

  @Override
  public SearchPlacesRepository get() {
    return newInstance(mapboxSearchDispatcherProvider.get(), ioDispatcherProvider.get(), searchEngineProvider.get());
  }

  public static SearchPlacesRepository_Factory create(
      Provider<ExecutorCoroutineDispatcher> mapboxSearchDispatcherProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<SearchEngine> searchEngineProvider) {
    return new SearchPlacesRepository_Factory(mapboxSearchDispatcherProvider, ioDispatcherProvider, searchEngineProvider);
  }

  /**
   * The argument order matches the constructor: executor dispatcher, then io dispatcher, then
   * search engine.
   */
  public static SearchPlacesRepository newInstance(ExecutorCoroutineDispatcher mapboxSearchDispatcher,
      CoroutineDispatcher ioDispatcher, SearchEngine searchEngine) {
    return new SearchPlacesRepository(mapboxSearchDispatcher, ioDispatcher, searchEngine);
  }
}
