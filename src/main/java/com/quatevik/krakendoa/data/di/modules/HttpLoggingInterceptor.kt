/*
 * Qualifier marking the OkHttp logging Interceptor provided by NetworkModule.
 */
package com.quatevik.krakendoa.data.di.modules

import javax.inject.Qualifier

import kotlin.annotation.AnnotationRetention

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class HttpLoggingInterceptor
