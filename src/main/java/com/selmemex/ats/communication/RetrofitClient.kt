/*
 * Builds one Gson-backed Retrofit instance for the base URL and creates a proxy for each service
 * interface; the SDK's providers share one client's proxies.
 */
package com.selmemex.ats.communication

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class RetrofitClient(baseUrl: String) {

    /**
     * Retrofit rejects a base URL whose path doesn't end in '/', so any override needs the
     * trailing slash.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val configurationService: ConfigurationService = retrofit.create(ConfigurationService::class.java)
    val envelopeService: EnvelopeService = retrofit.create(EnvelopeService::class.java)
    val eCSTService: ECSTService = retrofit.create(ECSTService::class.java)
}
