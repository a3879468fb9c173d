/*
 * Builds PreferencesRepository objects for Dagger from providers of SharedPreferences, a Context
 * and a coroutine dispatcher. get() resolves each provider once per call and hands the three
 * values to newInstance(), which invokes the constructor in the same order. create() simply stores
 * the providers in a new factory.
 */
package com.quatevik.krakendoa.data.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class PreferencesRepository_Factory implements Factory<PreferencesRepository> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<Context> contextProvider;

  /**
   * This provider is read only inside get(), after the preferences and context providers, since
   * Java evaluates the arguments left to right.
   */
  private final Provider<CoroutineDispatcher> defaultDispatcherProvider;

  public PreferencesRepository_Factory(
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.contextProvider = contextProvider;
    this.defaultDispatcherProvider = defaultDispatcherProvider;
  }

  @Override
  public PreferencesRepository get() {
    return newInstance(sharedPreferencesProvider.get(), contextProvider.get(), defaultDispatcherProvider.get());
  }

  public static PreferencesRepository_Factory create(
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider) {
    return new PreferencesRepository_Factory(sharedPreferencesProvider, contextProvider, defaultDispatcherProvider);
  }

  /**
   * Being static, it lets code outside Dagger build the repository from values it already holds.
   */
  public static PreferencesRepository newInstance(SharedPreferences sharedPreferences,
      Context context, CoroutineDispatcher defaultDispatcher) {
    return new PreferencesRepository(sharedPreferences, context, defaultDispatcher);
  }
}
