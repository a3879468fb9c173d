/*
 * Exposes the Retrofit Converter.Factory made by NetworkModule.providesHtmlConverterFactory. It
 * needs only the module object given to create(). Each get() calls the module again and throws on
 * a null result.
 */
package com.quatevik.krakendoa.data.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Converter;

public final class NetworkModule_ProvidesHtmlConverterFactoryFactory implements Factory<Converter.Factory> {
  private final NetworkModule module;

  public NetworkModule_ProvidesHtmlConverterFactoryFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public Converter.Factory get() {
    // No providers are involved, so there are no other dependencies to resolve before the module
    // is asked.
    return providesHtmlConverterFactory(module);
  }

  public static NetworkModule_ProvidesHtmlConverterFactoryFactory create(NetworkModule module) {
    return new NetworkModule_ProvidesHtmlConverterFactoryFactory(module);
  }

  public static Converter.Factory providesHtmlConverterFactory(NetworkModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesHtmlConverterFactory());
  }
}
