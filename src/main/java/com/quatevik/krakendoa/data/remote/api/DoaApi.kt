/*
 * Declares a Retrofit call that fetches DOA_value.html as one String.
 */
package com.quatevik.krakendoa.data.remote.api

import retrofit2.http.GET

interface DoaApi {
    @GET("DOA_value.html")
    suspend fun getDoa(): String
}
