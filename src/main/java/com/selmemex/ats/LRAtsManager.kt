/*
 * Holds the SDK's process-wide state and runs its two entry calls. initialize builds a fresh
 * client, configuration provider and envelope provider, then loads the configuration on an IO
 * coroutine; getEnvelope hands the email to the envelope provider on another. getEnvelope needs a
 * successful initialize and consent set to true first. Its precondition failures are reported
 * synchronously on the caller's thread, while results and network errors arrive on a background
 * thread.
 */
package com.selmemex.ats

import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.envelopes.EnvelopeProvider
import com.selmemex.ats.model.EnvelopeResponse
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREmailIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The SDK's entry point. Callbacks run on a background thread. */
object LRAtsManager {

    /** The identity server; the system property "ats.baseUrl" points it elsewhere. */
    private val baseUrl: String
        get() = System.getProperty("ats.baseUrl", "https://api.selmemex.com/")

    private const val APPLICATION_TYPE_ANDROID = 2

    @Volatile
    private var hasConsent = false

    @Volatile
    private var configuration: LRAtsConfiguration? = null

    @Volatile
    internal var envelopeProvider: EnvelopeProvider? = null
        private set

    fun setHasConsentForNoLegislation(hasConsent: Boolean) {
        this.hasConsent = hasConsent
    }

    /** Calls back true once the configuration of config.appId is loaded, else false. */
    fun initialize(config: LRAtsConfiguration, callback: (Boolean, Exception?) -> Unit) {
        // Cleared before the load so getEnvelope reports that the SDK is not initialized until
        // this configuration has loaded; it is set again only on success.
        this.configuration = null
        val client = RetrofitClient(baseUrl)
        val configurations = ConfigurationProvider(client)
        envelopeProvider = EnvelopeProvider(client, configurations)
        // Each call starts its own coroutine on Dispatchers.IO without keeping the scope, so the
        // callback runs on a background thread and nothing here waits for it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                configurations.loadConfiguration(config.appId)
                configuration = config
                callback(true, null)
            } catch (e: Exception) {
                callback(false, e)
            }
        }
    }

    fun getEnvelope(identifier: LREmailIdentifier, callback: (EnvelopeResponse?, Exception?) -> Unit) {
        val config = configuration
        val envelopes = envelopeProvider
        if (config == null || envelopes == null) {
            callback(null, IllegalStateException("The SDK is not initialized"))
            return
        }
        // Checked after the initialization test, so with neither in place the caller sees the
        // initialization error.
        if (!hasConsent) {
            callback(null, IllegalStateException("No consent to fetch an envelope"))
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                callback(envelopes.retrieveEnvelope(identifier.email, APPLICATION_TYPE_ANDROID, config.appId), null)
            } catch (e: Exception) {
                callback(null, e)
            }
        }
    }
}
