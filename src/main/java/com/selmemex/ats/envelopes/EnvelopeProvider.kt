/*
 * Turns an email into three hashes, asks the identity server for an envelope, and remembers the
 * last non-empty one so refreshEnvelopeForECST can send it back for a new one. Both calls add the
 * publisherId of whatever configuration the shared ConfigurationProvider holds, or null when none
 * has loaded. A successful refresh replaces the remembered envelope, so refreshes chain; a failed
 * one leaves it as it was.
 */
package com.selmemex.ats.envelopes

import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.model.EnvelopeResponse
import com.selmemex.ats.model.EnvelopeType
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.util.logE
import java.security.MessageDigest

/** Fetches envelopes for hashed identifiers and keeps the last one for refreshes. */
internal class EnvelopeProvider(
    private val retrofitClient: RetrofitClient,
    private val configurationProvider: ConfigurationProvider
) {

    @Volatile
    private var lastEnvelope: String? = null

    /** The email's SHA-1, SHA-256 and MD5 hashes go as the identifier pairs. */
    suspend fun retrieveEnvelope(
        email: String,
        applicationType: Int,
        applicationId: String
    ): EnvelopeResponse {
        val normalized = email.trim().lowercase()
        val response = retrofitClient.envelopeService.retrieveEnvelope(
            configurationProvider.getConfiguration()?.publisherId,
            EnvelopeType.SHA1.code, hash("SHA-1", normalized),
            EnvelopeType.SHA256.code, hash("SHA-256", normalized),
            EnvelopeType.MD5.code, hash("MD5", normalized),
            null, null, null, null, null, null,
            applicationType, applicationId, emptyMap(), emptyMap()
        )
        val envelope = response.body()
        // A 2xx answer with a null or empty envelope also counts as failure, and nothing is
        // remembered then.
        if (!response.isSuccessful || envelope?.envelope.isNullOrEmpty()) {
            throw IllegalStateException("Envelope unavailable, response code: ${response.code()}")
        }
        lastEnvelope = envelope.envelope
        return envelope
    }

    /** Refreshes the last envelope; null when there is none or the refresh fails. */
    suspend fun refreshEnvelopeForECST(
        legalRule: LegalRule,
        geolocation: Geolocation,
        applicationType: Int,
        applicationId: String,
        headers: Map<String, String>
    ): EnvelopeResponse? {
        // With no envelope fetched yet, this returns null without a request; network exceptions
        // from the call below are not caught and reach the caller.
        val envelope = lastEnvelope ?: return null
        val response = retrofitClient.envelopeService.refreshEnvelope(
            configurationProvider.getConfiguration()?.publisherId,
            EnvelopeType.SELMEMEX.code, envelope, null, null,
            null, null, null, null,
            applicationType, applicationId, headers
        )
        val refreshed = response.body()
        if (!response.isSuccessful || refreshed?.envelope.isNullOrEmpty()) {
            logE(this, "Envelope refresh failed, response code: ${response.code()}")
            return null
        }
        lastEnvelope = refreshed.envelope
        return refreshed
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, so SHA-1 gives 40
     * characters, SHA-256 gives 64 and MD5 gives 32.
     */
    private fun hash(algorithm: String, value: String): String =
        MessageDigest.getInstance(algorithm).digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
