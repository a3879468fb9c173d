/*
 * Builds the Mapbox SearchEngine through SearchPlacesModule.provideSearchEngine, taking
 * SearchEngineSettings from an injected provider. Settings are resolved on each get() before the
 * engine is made. The static method then asks the stored module and throws if it returns null.
 */
package com.quatevik.krakendoa.data.di.modules;

import com.mapbox.search.SearchEngine;
import com.mapbox.search.SearchEngineSettings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SearchPlacesModule_ProvideSearchEngineFactory implements Factory<SearchEngine> {
  private final SearchPlacesModule module;

  /**
   * The source of engine settings, queried once per get() and never stored.
   */
  private final Provider<SearchEngineSettings> searchEngineSettingsProvider;

  public SearchPlacesModule_ProvideSearchEngineFactory(SearchPlacesModule module,
      Provider<SearchEngineSettings> searchEngineSettingsProvider) {
    this.module = module;
    this.searchEngineSettingsProvider = searchEngineSettingsProvider;
  }

  @Override
  public SearchEngine get() {
    // The settings provider is queried first; if it throws, no engine is built.
    return provideSearchEngine(module, searchEngineSettingsProvider.get());
  }

  public static SearchPlacesModule_ProvideSearchEngineFactory create(SearchPlacesModule module,
      Provider<SearchEngineSettings> searchEngineSettingsProvider) {
    return new SearchPlacesModule_ProvideSearchEngineFactory(module, searchEngineSettingsProvider);
  }

  public static SearchEngine provideSearchEngine(SearchPlacesModule instance,
      SearchEngineSettings searchEngineSettings) {
    // Rejects a null engine from the module by throwing instead of returning it.
    return Preconditions.checkNotNullFromProvides(instance.provideSearchEngine(searchEngineSettings));
  }
}
