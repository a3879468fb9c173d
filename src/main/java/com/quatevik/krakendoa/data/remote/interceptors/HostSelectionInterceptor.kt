/*
 * Rewrites each outgoing request to a URL built from the server address stored in shared
 * preferences, read fresh on every call.
 */
package com.quatevik.krakendoa.data.remote.interceptors

import android.content.Context
import android.content.SharedPreferences

import com.quatevik.krakendoa.R

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HostSelectionInterceptor @Inject constructor(
    private val sharedPreferences: SharedPreferences,
    private val context: Context
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // When no address is saved, the default string resource is used.
        val address = sharedPreferences.getString(
            "pref_server_address",
            context.getString(R.string.default_server_address)
        )!!
        val url = "http://$address:8081/DOA_value.html"

        // Only the URL is replaced, so the original path is ignored.
        val newRequest: Request = chain.request().newBuilder()
            .url(url)
            .build()
        return chain.proceed(newRequest)
    }
}
