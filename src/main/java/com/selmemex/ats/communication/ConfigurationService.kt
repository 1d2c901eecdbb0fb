/*
 * Retrofit call that GETs configuration/{configurationId}; it returns the whole Response, so a
 * non-2xx status arrives as data, not as an exception.
 */
package com.selmemex.ats.communication

import com.selmemex.ats.model.Configuration
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

internal interface ConfigurationService {

    @GET("configuration/{configurationId}")
    suspend fun getConfiguration(
        @Path("configurationId") configurationId: String
    ): Response<Configuration>
}
