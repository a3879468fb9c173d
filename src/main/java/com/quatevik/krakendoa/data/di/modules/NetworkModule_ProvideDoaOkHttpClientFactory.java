/*
 * Assembles the OkHttpClient from NetworkModule.provideDoaOkHttpClient and gives it a
 * HostSelectionInterceptor and a second Interceptor. The three fields are set once in the
 * constructor. Each get() resolves both interceptor providers and forwards them, with the module,
 * to the static builder method. That method throws if the module returns null.
 */
package com.quatevik.krakendoa.data.di.modules;

import com.quatevik.krakendoa.data.remote.interceptors.HostSelectionInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideDoaOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  /**
   * Typed as the concrete HostSelectionInterceptor class, so only a binding of that exact type can
   * fill this slot.
   */
  private final Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider;

  /**
   * Typed only as the okhttp3 Interceptor interface, so any interceptor bound for this slot is
   * accepted; nothing in this class checks that it logs.
   */
  private final Provider<Interceptor> httpLoggingInterceptorProvider;

  public NetworkModule_ProvideDoaOkHttpClientFactory(NetworkModule module,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider,
      Provider<Interceptor> httpLoggingInterceptorProvider) {
    this.module = module;
    this.hostSelectionInterceptorProvider = hostSelectionInterceptorProvider;
    this.httpLoggingInterceptorProvider = httpLoggingInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The interceptors are passed in the same order as the module method's parameters: host
    // selection first, then the other one.
    return provideDoaOkHttpClient(module, hostSelectionInterceptorProvider.get(), httpLoggingInterceptorProvider.get());
  }

  public static NetworkModule_ProvideDoaOkHttpClientFactory create(NetworkModule module,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider,
      Provider<Interceptor> httpLoggingInterceptorProvider) {
    return new NetworkModule_ProvideDoaOkHttpClientFactory(module, hostSelectionInterceptorProvider, httpLoggingInterceptorProvider);
  }

  public static OkHttpClient provideDoaOkHttpClient(NetworkModule instance,
      HostSelectionInterceptor hostSelectionInterceptor, Interceptor httpLoggingInterceptor) {
    // Throws if the module returns null, so get() never hands out a null client.
    return Preconditions.checkNotNullFromProvides(instance.provideDoaOkHttpClient(hostSelectionInterceptor, httpLoggingInterceptor));
  }
}
