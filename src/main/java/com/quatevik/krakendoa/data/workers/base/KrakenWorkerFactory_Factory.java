/*
 * Builds KrakenWorkerFactory for Dagger from a map that links each ListenableWorker subclass to a
 * provider of a ChildWorkerFactory. get() resolves the map provider and passes the map to
 * newInstance(), which calls the constructor.
 */
package com.quatevik.krakendoa.data.workers.base;

import androidx.work.ListenableWorker;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class KrakenWorkerFactory_Factory implements Factory<KrakenWorkerFactory> {
  /**
   * Keys are worker classes, so the map holds one entry per ListenableWorker subclass, and its
   * values stay as providers for the receiving factory to call.
   */
  private final Provider<Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>> workerFactoriesProvider;

  public KrakenWorkerFactory_Factory(
      Provider<Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>> workerFactoriesProvider) {
    this.workerFactoriesProvider = workerFactoriesProvider;
  }

  @Override
  public KrakenWorkerFactory get() {
    return newInstance(workerFactoriesProvider.get());
  }

  public static KrakenWorkerFactory_Factory create(
      Provider<Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>> workerFactoriesProvider) {
    return new KrakenWorkerFactory_Factory(workerFactoriesProvider);
  }

  public static KrakenWorkerFactory newInstance(
      Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>> workerFactories) {
    return new KrakenWorkerFactory(workerFactories);
  }
}
