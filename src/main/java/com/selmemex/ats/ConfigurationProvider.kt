/*
 * Fetches one configuration from the identity server and caches it in a volatile field, so the
 * envelope code can read publisherId later without another request.
 */
package com.selmemex.ats

import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.model.Configuration

/** Loads and keeps the configuration of the SDK's configuration id. */
internal class ConfigurationProvider(private val retrofitClient: RetrofitClient) {

    @Volatile
    private var configuration: Configuration? = null

    /**
     * Null until a loadConfiguration call succeeds; a failed load throws before the assignment
     * below, so it keeps whatever an earlier load stored.
     */
    fun getConfiguration(): Configuration? = configuration

    suspend fun loadConfiguration(configurationId: String): Configuration {
        val response = retrofitClient.configurationService.getConfiguration(configurationId)
        val loaded = response.body()
        if (!response.isSuccessful || loaded == null) {
            throw IllegalStateException("Configuration $configurationId unavailable, response code: ${response.code()}")
        }
        configuration = loaded
        return loaded
    }
}
