/*
 * Qualifier marking the HTML Converter.Factory given to that Retrofit.
 */
package com.quatevik.krakendoa.data.di.modules

import javax.inject.Qualifier

import kotlin.annotation.AnnotationRetention

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class HtmlConverterFactory
