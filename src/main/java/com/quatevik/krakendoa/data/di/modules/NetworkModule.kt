/*
 * Assembles the DoaApi client. The HTML converter factory and the OkHttp client feed a singleton
 * Retrofit, whose base URL comes from the server address preference. DoaApi is created from that
 * Retrofit on each injection. The qualifiers separate these bindings from other Retrofit,
 * Interceptor and Converter.Factory bindings.
 */
package com.quatevik.krakendoa.data.di.modules

import android.content.Context
import android.content.SharedPreferences

import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.config.Config.Companion.KEY_PREF_SERVER_ADDRESS
import com.quatevik.krakendoa.data.remote.api.DoaApi
import com.quatevik.krakendoa.data.remote.interceptors.HostSelectionInterceptor

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Converter
import retrofit2.Retrofit

@Module
class NetworkModule {
    @Provides
    fun provideDoaApi(@DoaRetrofitClient retrofit: Retrofit): DoaApi =
        retrofit.create(DoaApi::class.java)

    @DoaRetrofitClient
    @Provides
    @Singleton
    fun provideDoaRetrofitClient(
        @HtmlConverterFactory converterFactory: Converter.Factory,
        okHttpClient: OkHttpClient, sharedPreferences: SharedPreferences,
        context: Context
    ): Retrofit =
        Retrofit.Builder().client(okHttpClient).baseUrl(
            "http://" +
                    sharedPreferences.getString(
                        KEY_PREF_SERVER_ADDRESS,
                        context.getString(R.string.default_server_address)
                    )!! + ":8081/"
        )
            .addConverterFactory(converterFactory).build()


    @Provides
    @Singleton
    fun provideDoaOkHttpClient(
        hostSelectionInterceptor: HostSelectionInterceptor,
        @HttpLoggingInterceptor httpLoggingInterceptor: Interceptor
    ): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(hostSelectionInterceptor)
            .addInterceptor(
                httpLoggingInterceptor
            )
            .build()

    @HttpLoggingInterceptor
    @Provides
    @Singleton
    fun provideLoggingInterceptor(): Interceptor = okhttp3.logging.HttpLoggingInterceptor().apply {
        // BODY logs the request and response lines, headers and full bodies.
        level = okhttp3.logging.HttpLoggingInterceptor.Level.BODY
    }

    @HtmlConverterFactory
    @Provides
    @Singleton
    fun providesHtmlConverterFactory(): Converter.Factory =
        com.quatevik.krakendoa.data.remote.converters.HtmlConverterFactory.create()
}
