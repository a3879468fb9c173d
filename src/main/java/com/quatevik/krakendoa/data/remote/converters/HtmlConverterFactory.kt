/*
 * Gives Retrofit a converter that turns a response body into the visible text of its HTML.
 * Endpoints declared to return String get plain text instead of markup.
 */
package com.quatevik.krakendoa.data.remote.converters

import java.lang.reflect.Type

import okhttp3.ResponseBody

import org.jsoup.Jsoup

import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Primitive [Converter.Factory] for basic HTML extraction
 */
class HtmlConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // Matches only the exact String type; returning null lets Retrofit try the next registered
        // factory.
        return if (String::class.java == type) {
            Converter<ResponseBody, String> {
                it.toString()
                // string() reads and consumes the whole body, so it can be read only once.
                val document = Jsoup.parse(it.string())
                // Jsoup's text() drops tags and collapses whitespace runs to single spaces.
                document.body().text().trim()
            }
        } else {
            null
        }
    }

    companion object {

        /** Construct [HtmlConverterFactory].  */
        fun create(): HtmlConverterFactory {
            return HtmlConverterFactory()
        }
    }
}
