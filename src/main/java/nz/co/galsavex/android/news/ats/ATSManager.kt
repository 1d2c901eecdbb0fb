/*
 * Wraps the ATS library. initialize grants consent and starts the library asynchronously, and
 * fetchEnvelope requests an envelope for an email. Fields are @Volatile so that writes made in
 * library callbacks are visible on other threads. onAtsReady is invoked on each successful
 * initialize, so it must be set before that callback fires or the call is missed.
 */
package nz.co.galsavex.android.news.ats

import android.util.Log
import com.selmemex.ats.LRAtsManager
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREmailIdentifier
import nz.co.galsavex.android.news.Environment

class ATSManager {

    enum class EnvelopeState {
        IDLE,
        FETCHING,
        FETCHED
    }

    @Volatile
    var envelopeCache: String? = null

    /**
     * Within this class only clearEnvelope writes this, resetting it to IDLE.
     */
    @Volatile
    var envelopeState: EnvelopeState = EnvelopeState.IDLE

    @Volatile
    var userEmail: String? = null

    @Volatile
    var atsInitialized: Boolean = false

    @Volatile
    var onAtsReady: (() -> Unit)? = null

    fun initialize() {
        LRAtsManager.setHasConsentForNoLegislation(true)
        try {
            val config = LRAtsConfiguration(Environment.atsConfigId, false)
            LRAtsManager.initialize(config) { isSuccess, exception ->
                if (isSuccess) {
                    Log.d(TAG, "SelmeMex ATS initialized successfully. Email: $userEmail")
                    atsInitialized = true
                    onAtsReady?.invoke()
                } else {
                    Log.e(TAG, "SelmeMex ATS initialization failed: ${exception?.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "SelmeMex ATS init error: ${e.message}")
        }
    }

    /**
     * onResult receives null on error or an empty response; envelopeCache is replaced only on
     * success while email is still the user's, and envelopeState is not changed here.
     */
    fun fetchEnvelope(email: String, onResult: ((String?) -> Unit)? = null) {
        val identifier = LREmailIdentifier(email)
        LRAtsManager.getEnvelope(identifier) { envelope, exception ->
            if (exception != null) {
                Log.e(TAG, "SelmeMex envelope fetch failed: ${exception.message}")
                onResult?.invoke(null)
            } else if (envelope != null) {
                Log.d(TAG, "SelmeMex envelope received")
                // For example, if userEmail changes from email A to email B before this callback,
                // the cache is left alone, but onResult still receives A's envelope.
                if (email == userEmail) envelopeCache = envelope.getEnvelope()
                onResult?.invoke(envelope.getEnvelope())
            } else {
                onResult?.invoke(null)
            }
        }
    }

    fun clearEnvelope() {
        envelopeCache = null
        envelopeState = EnvelopeState.IDLE
    }

    companion object {
        private const val TAG = "ATSManager"
    }
}
