/*
 * Produces the AngleAverager that DoaModule.providesAngleAverager builds from shared preferences
 * and an Android context. It holds the DoaModule object passed to create() rather than a
 * singleton, and every call goes through that same object.
 */
package com.quatevik.krakendoa.data.di.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatevik.krakendoa.presentation.utils.AngleAverager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DoaModule_ProvidesAngleAveragerFactory implements Factory<AngleAverager> {
  /**
   * The module object whose provider method does the real work; it is fixed at construction and
   * never replaced.
   */
  private final DoaModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<Context> contextProvider;

  public DoaModule_ProvidesAngleAveragerFactory(DoaModule module,
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AngleAverager get() {
    // Both providers are read each time get() runs, preferences first and then context, in the
    // order of the module method's parameters. The resulting averager is not kept.
    return providesAngleAverager(module, sharedPreferencesProvider.get(), contextProvider.get());
  }

  public static DoaModule_ProvidesAngleAveragerFactory create(DoaModule module,
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<Context> contextProvider) {
    return new DoaModule_ProvidesAngleAveragerFactory(module, sharedPreferencesProvider, contextProvider);
  }

  /**
   * Static entry for callers that already hold the dependencies. It throws if the module method
   * returns null.
   */
  public static AngleAverager providesAngleAverager(DoaModule instance,
      SharedPreferences sharedPreferences, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.providesAngleAverager(sharedPreferences, context));
  }
}
