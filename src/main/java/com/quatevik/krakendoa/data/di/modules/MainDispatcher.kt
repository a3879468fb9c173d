/*
 * Qualifier for the dispatcher that DispatchersModule binds to Dispatchers.Main.
 */
package com.quatevik.krakendoa.data.di.modules

import javax.inject.Qualifier

import kotlin.annotation.AnnotationRetention

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class MainDispatcher
