/*
 * Posts segment data for the current user by reading the configuration, refreshing the user's
 * envelope, validating the inputs and sending the JSON payload through the Retrofit client's
 * segment service. A null return signals success. Each rejection, HTTP failure or caught Exception
 * comes back as an LRError carrying a message.
 */
package com.selmemex.ats.ecst

import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.LRError
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.envelopes.EnvelopeProvider
import com.selmemex.ats.model.EnvelopeType
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LReCSTData
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logE
import okhttp3.MediaType
import okhttp3.RequestBody

internal open class ECSTProvider(
    private val retrofitClient: RetrofitClient,
    private val configurationProvider: ConfigurationProvider?,
    private val envelopeProvider: EnvelopeProvider?
) {

    open suspend fun postECSTData(
        eCSTData: LReCSTData,
        legalRule: LegalRule,
        geolocation: Geolocation,
        applicationType: Int,
        applicationId: String,
        headers: Map<String, String>
    ): LRError? {
        try {
            // A missing provider and a null configuration are reported the same way, before any
            // network call is made.
            val configuration = configurationProvider?.getConfiguration()
                ?: return LRError("Configuration is unavailable.")
            val ecstId = configuration.ecstId
            val placementApproved = configuration.isPlacementApproved

            // The envelope is refreshed before the checks below, so a refresh request is made even
            // when the post is then rejected; a null provider or result leaves userEnvelope null.
            val userEnvelope = envelopeProvider?.refreshEnvelopeForECST(
                legalRule, geolocation,
                applicationType, applicationId, headers
            )?.envelope

            if (eCSTData.eCSTObject == null) {
                return LRError("eCST data is null, can't post the data")
            }

            // Only an explicit false blocks the post here.
            if (placementApproved == false) {
                return LRError(
                    "Placement is not approved yet. " +
                            "The eCST data will not be functionally posted to system."
                )
            }

            if (ecstId == null) {
                return LRError(
                    "ecstId is null or empty, " +
                            "please check the configuration and eCST Subscription"
                )
            }

            if (userEnvelope.isNullOrEmpty()) {
                return LRError("Envelope data is null or empty, can't post the eCST Data")
            }

            logD(this, "Data sending to the eCST API: ${eCSTData.eCSTObject}")
            // The identifier type is fixed to the SELMEMEX envelope code, applicationId is sent as
            // the Origin header, and the body is the string form of the eCST object labelled as
            // JSON.
            val eCSTPostResponse = retrofitClient.eCSTService.logECSTData(
                ecstId,
                EnvelopeType.SELMEMEX.code,
                userEnvelope,
                applicationId,
                headers,
                RequestBody.create(
                    MediaType.parse("application/json"), eCSTData.eCSTObject.toString()
                )
            )

            logD(this, "eCST URL: ${eCSTPostResponse.raw().request().url()}")
            if (eCSTPostResponse.isSuccessful) {
                logD(this, "eCST Data successfully pushed - Response code: ${eCSTPostResponse.code()}")
            } else {
                // The error body is read as text and may be null, in which case the message
                // contains the word "null".
                val errorMessage =
                    "Failed to post eCST data. ${eCSTPostResponse.errorBody()?.string()}" +
                            ", response code: ${eCSTPostResponse.code()}"
                logE(this, errorMessage)
                return LRError(errorMessage)
            }
        } catch (e: Exception) {
            logE(this, "Failed to post eCST data. $e")
            return LRError("Failed to post eCST data. $e")
        }
        // Reached only after a successful response, so a null result means the data was accepted.
        return null
    }

}
