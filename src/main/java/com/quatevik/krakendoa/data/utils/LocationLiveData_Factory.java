/*
 * Gives Dagger a way to build LocationLiveData: get() takes a Context from the provider and passes
 * it to newInstance(), which calls the constructor, while create() wraps the provider.
 */
package com.quatevik.krakendoa.data.utils;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocationLiveData_Factory implements Factory<LocationLiveData> {
  private final Provider<Context> contextProvider;

  public LocationLiveData_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Each call makes a new LocationLiveData, since nothing is cached.
   */
  @Override
  public LocationLiveData get() {
    return newInstance(contextProvider.get());
  }

  public static LocationLiveData_Factory create(Provider<Context> contextProvider) {
    return new LocationLiveData_Factory(contextProvider);
  }

  public static LocationLiveData newInstance(Context context) {
    return new LocationLiveData(context);
  }
}
