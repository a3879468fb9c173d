/*
 * Qualifier marking the Retrofit instance used to reach the DOA server.
 */
package com.quatevik.krakendoa.data.di.modules

import javax.inject.Qualifier

import kotlin.annotation.AnnotationRetention

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class DoaRetrofitClient
