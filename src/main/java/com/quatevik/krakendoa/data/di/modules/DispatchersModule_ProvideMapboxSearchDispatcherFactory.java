/*
 * Builds the ExecutorCoroutineDispatcher returned by
 * DispatchersModule.provideMapboxSearchDispatcher and passes it the IO dispatcher. Each get()
 * pulls a dispatcher from the injected provider and hands it to the static method. That method
 * asks the module singleton and throws if the result is null.
 */
package com.quatevik.krakendoa.data.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

public final class DispatchersModule_ProvideMapboxSearchDispatcherFactory implements Factory<ExecutorCoroutineDispatcher> {
  /**
   * Set once in the constructor and read on every get(); it is the only dependency this dispatcher
   * needs.
   */
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public DispatchersModule_ProvideMapboxSearchDispatcherFactory(
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public ExecutorCoroutineDispatcher get() {
    // Each get() makes a new call to the module, because this factory keeps no instance between
    // calls.
    return provideMapboxSearchDispatcher(ioDispatcherProvider.get());
  }

  public static DispatchersModule_ProvideMapboxSearchDispatcherFactory create(
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new DispatchersModule_ProvideMapboxSearchDispatcherFactory(ioDispatcherProvider);
  }

  public static ExecutorCoroutineDispatcher provideMapboxSearchDispatcher(
      CoroutineDispatcher ioDispatcher) {
    return Preconditions.checkNotNullFromProvides(DispatchersModule.INSTANCE.provideMapboxSearchDispatcher(ioDispatcher));
  }
}
