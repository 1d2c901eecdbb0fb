/*
 * Declares the Retrofit call that posts segment data as the request body, with the id, identifier
 * type and envelope as query parameters and the Origin as a header; the reply body is ignored as
 * Unit.
 */
package com.selmemex.ats.communication

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query

internal interface ECSTService {

    @POST("segment?")
    suspend fun logECSTData(
        @Query("pid") eCSTid: Int,
        @Query("it") identifierType: Int,
        @Query("iv") envelope: String,
        @Header("Origin") origin: String,
        @HeaderMap headers: Map<String, String>,
        @Body eCSTData: RequestBody,
    ): Response<Unit>

}
