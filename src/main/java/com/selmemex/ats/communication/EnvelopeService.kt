/*
 * Declares the two Retrofit calls that obtain an identity envelope. One builds it from hashed
 * identifiers and a custom id, and the other refreshes it from existing envelopes. Both carry
 * consent and privacy-string parameters, an application type and an Origin header, and return the
 * parsed envelope response.
 */
package com.selmemex.ats.communication

import com.selmemex.ats.model.EnvelopeResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Query
import retrofit2.http.QueryMap

internal interface EnvelopeService {

    /**
     * Each it/iv pair is appended in parameter order as repeated query keys, and Retrofit omits
     * any null member, so absent identifiers drop out of the URL; extraParam adds its keys after
     * the named ones.
     */
    @GET("identity/v2/envelope?")
    suspend fun retrieveEnvelope(
        @Query("pid") publisherID: Int?,
        @Query("it") identifierType1: Int?,
        @Query("iv") hashedID1: String?,
        @Query("it") identifierType2: Int?,
        @Query("iv") hashedID2: String?,
        @Query("it") identifierType3: Int?,
        @Query("iv") hashedID3: String?,
        @Query("it") identifierType4: Int?,
        @Query("iv") customId: String?,
        @Query("ct") consentType: Int?,
        @Query("cv") consentValue: String?,
        @Query("gpp_sid") usStateId: Int?,
        @Query("gpp") gppValue: String?,
        @Query("atype") applicationType: Int,
        @Header("Origin") origin: String,
        @QueryMap extraParam: Map<String, @JvmSuppressWildcards Any>,
        @HeaderMap headers: Map<String, String>,
    ): Response<EnvelopeResponse>

    @GET("identity/v2/envelope/refresh?")
    suspend fun refreshEnvelope(
        @Query("pid") publisherID: Int?,
        @Query("it") envelopeType1: Int?,
        @Query("iv") lrEnvelope: String?,
        @Query("it") envelopeType2: Int?,
        @Query("iv") fbEnvelope: String?,
        @Query("ct") consentType: Int?,
        @Query("cv") consentValue: String?,
        @Query("gpp_sid") usStateId: Int?,
        @Query("gpp") gppValue: String?,
        @Query("atype") applicationType: Int,
        @Header("Origin") origin: String,
        @HeaderMap headers: Map<String, String>,
    ): Response<EnvelopeResponse>

}
