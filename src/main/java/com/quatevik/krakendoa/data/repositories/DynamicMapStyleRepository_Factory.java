/*
 * Produces DynamicMapStyleRepository instances for Dagger by resolving a SharedPreferences
 * provider and a Context provider and passing both, in that order, to the constructor via
 * newInstance(). create() only wraps the providers, and no instance is kept between calls.
 */
package com.quatevik.krakendoa.data.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DynamicMapStyleRepository_Factory implements Factory<DynamicMapStyleRepository> {
  private final Provider<SharedPreferences> sharedPrefProvider;

  private final Provider<Context> appContextProvider;

  public DynamicMapStyleRepository_Factory(Provider<SharedPreferences> sharedPrefProvider,
      Provider<Context> appContextProvider) {
    this.sharedPrefProvider = sharedPrefProvider;
    this.appContextProvider = appContextProvider;
  }

  /**
   * Every call reads both providers again, so a fresh repository results unless the providers
   * themselves return shared values.
   */
  @Override
  public DynamicMapStyleRepository get() {
    return newInstance(sharedPrefProvider.get(), appContextProvider.get());
  }

  public static DynamicMapStyleRepository_Factory create(
      Provider<SharedPreferences> sharedPrefProvider, Provider<Context> appContextProvider) {
    return new DynamicMapStyleRepository_Factory(sharedPrefProvider, appContextProvider);
  }

  public static DynamicMapStyleRepository newInstance(SharedPreferences sharedPref,
      Context appContext) {
    return new DynamicMapStyleRepository(sharedPref, appContext);
  }
}
