/*
 * Turns a Retrofit instance into the DoaApi returned by NetworkModule.provideDoaApi, using the
 * NetworkModule object handed to create(). get() fetches the Retrofit from its provider and passes
 * it to the static method, which throws if the module yields null.
 */
package com.quatevik.krakendoa.data.di.modules;

import com.quatevik.krakendoa.data.remote.api.DoaApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideDoaApiFactory implements Factory<DoaApi> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideDoaApiFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DoaApi get() {
    // Retrofit is fetched again from the provider on each call, so the API object is built from
    // whatever that provider returns at that moment.
    return provideDoaApi(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideDoaApiFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideDoaApiFactory(module, retrofitProvider);
  }

  public static DoaApi provideDoaApi(NetworkModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(instance.provideDoaApi(retrofit));
  }
}
