/*
 * Qualifier for the executor dispatcher derived from the IO dispatcher.
 */
package com.quatevik.krakendoa.data.di.modules

import javax.inject.Qualifier

import kotlin.annotation.AnnotationRetention

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class MapboxSearchDispatcher
