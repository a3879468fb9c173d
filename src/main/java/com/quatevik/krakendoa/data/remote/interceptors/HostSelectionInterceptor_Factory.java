/*
 * Builds HostSelectionInterceptor instances for Dagger. Each get() call pulls a SharedPreferences
 * and a Context from their providers and passes them to the interceptor's constructor through
 * newInstance(). The static create() only wraps the two providers in a new factory, and
 * newInstance() lets callers build an interceptor directly from values they already hold.
 */
package com.quatevik.krakendoa.data.remote.interceptors;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HostSelectionInterceptor_Factory implements Factory<HostSelectionInterceptor> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<Context> contextProvider;

  public HostSelectionInterceptor_Factory(Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<Context> contextProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Both providers are asked again on every call, and no result is kept here, so whether instances
   * are shared depends only on the providers.
   */
  @Override
  public HostSelectionInterceptor get() {
    return newInstance(sharedPreferencesProvider.get(), contextProvider.get());
  }

  public static HostSelectionInterceptor_Factory create(
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<Context> contextProvider) {
    return new HostSelectionInterceptor_Factory(sharedPreferencesProvider, contextProvider);
  }

  public static HostSelectionInterceptor newInstance(SharedPreferences sharedPreferences,
      Context context) {
    return new HostSelectionInterceptor(sharedPreferences, context);
  }
}
