/*
 * Holds the injectable parts of a DayNightWorker, the preferences and an io dispatcher, while the
 * Context and WorkerParameters come from the caller on each call. Unlike the other factories it
 * does not implement Factory, because get() needs those two runtime arguments.
 * DayNightWorker_Factory_Impl calls it to satisfy DayNightWorker.Factory.
 */
package com.quatevik.krakendoa.data.workers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DayNightWorker_Factory {
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public DayNightWorker_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.prefsProvider = prefsProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  /**
   * Caller-supplied values go first, then the two resolved providers, matching the constructor
   * order.
   */
  public DayNightWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, prefsProvider.get(), ioDispatcherProvider.get());
  }

  public static DayNightWorker_Factory create(Provider<SharedPreferences> prefsProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new DayNightWorker_Factory(prefsProvider, ioDispatcherProvider);
  }

  public static DayNightWorker newInstance(Context context, WorkerParameters workerParams,
      SharedPreferences prefs, CoroutineDispatcher ioDispatcher) {
    return new DayNightWorker(context, workerParams, prefs, ioDispatcher);
  }
}
