/*
 * Adapts DayNightWorker_Factory to the DayNightWorker.Factory interface, so create(context,
 * params) simply forwards to the delegate's get().
 */
package com.quatevik.krakendoa.data.workers;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class DayNightWorker_Factory_Impl implements DayNightWorker.Factory {
  private final DayNightWorker_Factory delegateFactory;

  DayNightWorker_Factory_Impl(DayNightWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public DayNightWorker create(Context context, WorkerParameters workerParams) {
    return delegateFactory.get(context, workerParams);
  }

  /**
   * Wraps a single Impl in an InstanceFactory, so every get() on the returned provider gives that
   * same object.
   */
  public static Provider<DayNightWorker.Factory> create(DayNightWorker_Factory delegateFactory) {
    return InstanceFactory.create(new DayNightWorker_Factory_Impl(delegateFactory));
  }
}
