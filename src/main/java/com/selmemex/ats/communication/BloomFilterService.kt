/*
 * Declares the Retrofit endpoint that fetches the active deals for one configuration id,
 * authenticated by an access-key header plus any caller-supplied headers.
 */
package com.selmemex.ats.communication

import com.selmemex.ats.model.BloomFilterResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Path

internal interface BloomFilterService {

    @GET("get-active-deals/{configurationId}")
    suspend fun getActiveDeals(
        @Header("sdk-access-key") accessKey: String,
        @HeaderMap headers: Map<String, String>,
        @Path("configurationId") configurationId: String
    ): Response<List<BloomFilterResponse>>
}
