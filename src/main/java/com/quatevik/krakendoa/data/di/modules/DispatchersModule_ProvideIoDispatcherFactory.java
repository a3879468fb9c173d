/*
 * Supplies the coroutine dispatcher returned by DispatchersModule.provideIoDispatcher, using one
 * shared factory object. Both get() and the static method call the module's singleton and throw if
 * it returns null.
 */
package com.quatevik.krakendoa.data.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DispatchersModule_ProvideIoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideIoDispatcher();
  }

  public static DispatchersModule_ProvideIoDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideIoDispatcher() {
    return Preconditions.checkNotNullFromProvides(DispatchersModule.INSTANCE.provideIoDispatcher());
  }

  /**
   * Holds the only factory object. The JVM builds it when create() first touches this nested
   * class, so no locking is needed.
   */
  private static final class InstanceHolder {
    private static final DispatchersModule_ProvideIoDispatcherFactory INSTANCE = new DispatchersModule_ProvideIoDispatcherFactory();
  }
}
