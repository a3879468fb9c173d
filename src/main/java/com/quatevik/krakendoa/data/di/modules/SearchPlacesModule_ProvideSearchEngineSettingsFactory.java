/*
 * Produces the SearchEngineSettings from SearchPlacesModule.provideSearchEngineSettings, which
 * needs only an Android Context. get() takes the context from its provider and calls the static
 * method. That method asks the stored module and throws on a null result.
 */
package com.quatevik.krakendoa.data.di.modules;

import android.content.Context;

import com.mapbox.search.SearchEngineSettings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SearchPlacesModule_ProvideSearchEngineSettingsFactory implements Factory<SearchEngineSettings> {
  private final SearchPlacesModule module;

  /**
   * Supplies the Android Context that the module needs to build settings.
   */
  private final Provider<Context> contextProvider;

  public SearchPlacesModule_ProvideSearchEngineSettingsFactory(SearchPlacesModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SearchEngineSettings get() {
    // Every call reaches the module again; no settings object is cached between calls.
    return provideSearchEngineSettings(module, contextProvider.get());
  }

  public static SearchPlacesModule_ProvideSearchEngineSettingsFactory create(
      SearchPlacesModule module, Provider<Context> contextProvider) {
    return new SearchPlacesModule_ProvideSearchEngineSettingsFactory(module, contextProvider);
  }

  public static SearchEngineSettings provideSearchEngineSettings(SearchPlacesModule instance,
      Context context) {
    // Throws if the module returns null, so a non-null settings object always comes back.
    return Preconditions.checkNotNullFromProvides(instance.provideSearchEngineSettings(context));
  }
}
