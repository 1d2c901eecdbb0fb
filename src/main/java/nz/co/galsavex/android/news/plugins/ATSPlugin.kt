package nz.co.galsavex.android.news.plugins

import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nz.co.galsavex.android.news.StuffApplication
import nz.co.galsavex.android.news.ats.ATSManager

/**
 * Capacitor plugin that wraps ATSManager so JS can drive ATS lifecycle:
 *  - setEmail(email) — record the signed-in user's email. If the email has
 *    changed since the last value, drop the cached envelope state. Always
 *    ends with reconcile() to align with current cache + SDK state.
 *  - getEnvelope() — return the cached idl_env envelope string (or empty
 *    string if not yet available).
 *  - clearEnvelope() — drop the cached envelope.
 *
 * Lifecycle:
 *  - load() registers an onAtsReady callback so a deferred envelope fetch
 *    runs as soon as ATS init completes for the current user.
 *  - reconcile() drives the envelope-fetch state; it only kicks off a fetch
 *    when no fetch is running and no envelope has been fetched yet.
 */
@CapacitorPlugin(name = "ATS")
class ATSPlugin : Plugin() {
    companion object {
        private const val TAG = "ATSPlugin"
    }

    private val atsManager: ATSManager
        get() = (context.applicationContext as StuffApplication).atsManager

    /**
     * Reconciling here covers the case where ATS init finished before the onAtsReady callback
     * below is assigned.
     */
    override fun load() {
        super.load()
        // If a signed-in user's ATS init completes after we already have
        // their email recorded, kick off the envelope fetch as soon as init
        // succeeds.
        reconcile()
        // Assigning replaces any earlier callback, so only this plugin's reconcile runs on ready.
        atsManager.onAtsReady = {
            reconcile()
        }
    }

    @PluginMethod
    fun setEmail(call: PluginCall) {
        val email = call.getString("email")
        if (email == null) {
            call.reject("Email is required")
            return
        }

        // Reset the envelope on a real user switch so one user's envelope is
        // never sent on behalf of another.
        if (atsManager.userEmail != email) {
            // Setting the same email again keeps the cached envelope and its state.
            atsManager.clearEnvelope()
        }
        atsManager.userEmail = email
        reconcile()

        call.resolve(JSObject().put("status", "ok"))
    }

    /**
     * Envelope-fetch state machine. Three branches:
     *  1. IDLE → mark FETCHING and start a fetch. The result is handled on
     *     the main thread: a non-null envelope moves the state to FETCHED and
     *     is injected as the idl_env cookie, a null one resets to IDLE.
     *  2. FETCHED → inject the cached envelope as the idl_env cookie.
     *  3. FETCHING → no-op.
     *
     * Nothing happens until a user email is recorded and ATS is initialized.
     */
    private fun reconcile() {
        // Run on IO; the cookie write is hopped to main.
        CoroutineScope(Dispatchers.IO).launch {
            reconcileInternal()
        }
    }

    private suspend fun reconcileInternal() {
        // With no email or before ATS init, this returns without touching the state. A later
        // setEmail or onAtsReady call retries.
        val email = atsManager.userEmail ?: return
        if (!atsManager.atsInitialized) return

        when (atsManager.envelopeState) {
            ATSManager.EnvelopeState.IDLE -> {
                // The state is marked before the fetch starts so that later reconcile calls take
                // the FETCHING branch instead of starting a second fetch.
                atsManager.envelopeState = ATSManager.EnvelopeState.FETCHING
                atsManager.fetchEnvelope(email) { env ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // A result for a user who has since been switched away from is dropped;
                        // the switch reset the state and started the new user's fetch.
                        if (atsManager.userEmail != email) return@launch
                        if (env != null) {
                            atsManager.envelopeState = ATSManager.EnvelopeState.FETCHED
                            injectIdlEnvCookie(env)
                        } else {
                            // A null result goes back to IDLE so the next reconcile retries the
                            // fetch rather than staying stuck in FETCHING.
                            atsManager.envelopeState = ATSManager.EnvelopeState.IDLE
                        }
                    }
                }
            }
            ATSManager.EnvelopeState.FETCHED -> {
                // A FETCHED state with an empty cache injects nothing.
                atsManager.envelopeCache?.let { cached ->
                    withContext(Dispatchers.Main) { injectIdlEnvCookie(cached) }
                }
            }
            ATSManager.EnvelopeState.FETCHING -> {
                Log.d(TAG, "ATS envelope fetch already in progress, skipping duplicate call")
            }
        }
    }

    @PluginMethod
    fun getEnvelope(call: PluginCall) {
        // Lookup against the cache. No fetch trigger.
        val envelope = atsManager.envelopeCache
        // A missing envelope resolves as an empty string, so JS always receives a string.
        call.resolve(JSObject().put("envelope", envelope ?: ""))
    }

    @PluginMethod
    fun clearEnvelope(call: PluginCall) {
        atsManager.envelopeCache = null
        call.resolve(JSObject().put("cleared", true))
    }

    /**
     * Sets the envelope as the idl_env cookie for the origin of the page the
     * WebView currently shows, falling back to the default origin for blank,
     * missing or local file URLs.
     */
    private fun injectIdlEnvCookie(envelope: String) {
        val defaultOrigin = "https://news.example"
        val cookieManager = CookieManager.getInstance()
        val origin = runCatching {
            val url = bridge?.webView?.url
            if (!url.isNullOrBlank() && !url.startsWith("file://")) {
                val uri = Uri.parse(url)
                "${uri.scheme}://${uri.host}"
            } else {
                defaultOrigin
            }
        }.getOrDefault(defaultOrigin)
        // Browsers only accept SameSite=None cookies when Secure is also set. Path=/ makes the
        // cookie visible on every path of the origin.
        val cookieString = "idl_env=$envelope; Path=/; SameSite=None; Secure"
        cookieManager.setCookie(origin, cookieString)
        // Flush so the cookie is written to the cookie store.
        cookieManager.flush()
    }

}
