/*
 * Creates DOARepository objects for Dagger from three providers: the DoaApi and two coroutine
 * dispatchers. get() resolves all three on every call and forwards them through newInstance() to
 * the constructor, which can also be called directly with values already in hand.
 */
package com.quatevik.krakendoa.data.repositories;

import com.quatevik.krakendoa.data.remote.api.DoaApi;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DOARepository_Factory implements Factory<DOARepository> {
  private final Provider<DoaApi> doaApiProvider;

  /**
   * Both dispatcher fields share the type CoroutineDispatcher, so only argument position keeps the
   * io and default dispatchers apart, and swapping their order in get() or newInstance() would
   * still compile.
   */
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private final Provider<CoroutineDispatcher> defaultDispatcherProvider;

  public DOARepository_Factory(Provider<DoaApi> doaApiProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider) {
    this.doaApiProvider = doaApiProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.defaultDispatcherProvider = defaultDispatcherProvider;
  }

  @Override
  public DOARepository get() {
    return newInstance(doaApiProvider.get(), ioDispatcherProvider.get(), defaultDispatcherProvider.get());
  }

  public static DOARepository_Factory create(Provider<DoaApi> doaApiProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<CoroutineDispatcher> defaultDispatcherProvider) {
    return new DOARepository_Factory(doaApiProvider, ioDispatcherProvider, defaultDispatcherProvider);
  }

  public static DOARepository newInstance(DoaApi doaApi, CoroutineDispatcher ioDispatcher,
      CoroutineDispatcher defaultDispatcher) {
    return new DOARepository(doaApi, ioDispatcher, defaultDispatcher);
  }
}
