/*
 * Creates the Retrofit client from NetworkModule.provideDoaRetrofitClient by combining a converter
 * factory, an OkHttpClient, shared preferences and a context. Each get() resolves all four
 * providers in that order and passes them, with the stored module, to the static method. Nothing
 * is cached here, so each call returns whatever the module method builds.
 */
package com.quatevik.krakendoa.data.di.modules;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class NetworkModule_ProvideDoaRetrofitClientFactory implements Factory<Retrofit> {
  private final NetworkModule module;

  /**
   * Retrofit uses a Converter.Factory to turn HTTP bodies into Java types. This slot takes
   * whichever factory is bound.
   */
  private final Provider<Converter.Factory> converterFactoryProvider;

  /**
   * The HTTP client this Retrofit sends its requests through, resolved on every get().
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  /**
   * Preferences and context are passed straight to the module; what is read from them is decided
   * there, not here.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideDoaRetrofitClientFactory(NetworkModule module,
      Provider<Converter.Factory> converterFactoryProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.converterFactoryProvider = converterFactoryProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public Retrofit get() {
    // Providers are resolved left to right before the module is called, so an exception from any
    // of them stops the build before Retrofit is created.
    return provideDoaRetrofitClient(module, converterFactoryProvider.get(), okHttpClientProvider.get(), sharedPreferencesProvider.get(), contextProvider.get());
  }

  public static NetworkModule_ProvideDoaRetrofitClientFactory create(NetworkModule module,
      Provider<Converter.Factory> converterFactoryProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<Context> contextProvider) {
    return new NetworkModule_ProvideDoaRetrofitClientFactory(module, converterFactoryProvider, okHttpClientProvider, sharedPreferencesProvider, contextProvider);
  }

  public static Retrofit provideDoaRetrofitClient(NetworkModule instance,
      Converter.Factory converterFactory, OkHttpClient okHttpClient,
      SharedPreferences sharedPreferences, Context context) {
    // Throws if the module returns null, so callers of get() always receive a non-null Retrofit.
    return Preconditions.checkNotNullFromProvides(instance.provideDoaRetrofitClient(converterFactory, okHttpClient, sharedPreferences, context));
  }
}
