/*
 * Supplies ConnectivityRepository objects to Dagger: get() asks the Context provider for a value
 * and passes it to newInstance(), which calls the constructor, while create() just wraps a
 * provider.
 */
package com.quatevik.krakendoa.data.repositories;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectivityRepository_Factory implements Factory<ConnectivityRepository> {
  private final Provider<Context> contextProvider;

  public ConnectivityRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Nothing is cached here, so each call yields a new repository.
   */
  @Override
  public ConnectivityRepository get() {
    return newInstance(contextProvider.get());
  }

  public static ConnectivityRepository_Factory create(Provider<Context> contextProvider) {
    return new ConnectivityRepository_Factory(contextProvider);
  }

  public static ConnectivityRepository newInstance(Context context) {
    return new ConnectivityRepository(context);
  }
}
