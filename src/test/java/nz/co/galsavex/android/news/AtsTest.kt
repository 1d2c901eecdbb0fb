/*
 * Drives the ATS flow end to end through the app's bridge against the identity server that Host
 * runs, and calls the SDK's classes directly for the consent and eCST checks. signIn is the shared
 * setup: it leaves the SDK initialized with one envelope fetched, which getEnvelope and the eCST
 * posts rely on. The eCST helpers build their own client and configuration providers, so each
 * check can load a different configuration id from the server.
 */
package nz.co.galsavex.android.news

import android.webkit.CookieManager
import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.LRAtsManager
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.ecst.ECSTProvider
import com.selmemex.ats.envelopes.EnvelopeProvider
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LReCSTData
import com.selmemex.ats.model.LegalRule
import kotlinx.coroutines.runBlocking
import nz.co.galsavex.android.news.ats.ATSManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch

class AtsTest : AppTest() {

    /** Starts the app, waits for ATS and sets the email; returns the envelope fetched for it. */
    private fun signIn(email: String): Pair<MainActivity, String> {
        val activity = Host.launch()
        val atsManager = (activity.application as StuffApplication).atsManager
        Host.await { atsManager.atsInitialized }
        // Counted before setEmail so the assertion below proves that exactly one envelope request
        // came from it.
        val fetched = Host.identity.envelopes.size
        val answer = Host.post(activity, "ATS", "setEmail", JSONObject().put("email", email)).last()
        assertEquals("ok", answer.getJSONObject("data").getString("status"))
        Host.await { atsManager.envelopeState == ATSManager.EnvelopeState.FETCHED }
        assertEquals(fetched + 1, Host.identity.envelopes.size)
        return activity to Host.identity.envelopes.last()
    }

    private fun envelope(activity: MainActivity) =
        Host.post(activity, "ATS", "getEnvelope").last().getJSONObject("data").getString("envelope")

    @Test
    fun setEmailSetsTheEnvelopeCookie() {
        val (activity, envelope) = signIn("reader@example.com")
        // The cookie is written in the background, so the test waits for it before comparing.
        Host.await { CookieManager.getInstance().getCookie("https://localhost") != null }
        assertEquals("idl_env=$envelope", CookieManager.getInstance().getCookie("https://localhost"))
        assertEquals(envelope, envelope(activity))
        val fetched = Host.identity.envelopes.size
        Host.post(activity, "ATS", "setEmail", JSONObject().put("email", "reader@example.com"))
        Host.post(activity, "ATS", "setEmail", JSONObject().put("email", "other@example.com"))
        Host.await { envelope(activity).let { it.isNotEmpty() && it != envelope } }
        assertEquals(fetched + 1, Host.identity.envelopes.size)
        assertNotEquals(envelope, envelope(activity))
        // The envelope of a user who was switched away from while it was fetched is dropped.
        val held = CountDownLatch(1).also { Host.identity.hold.set(it) }
        Host.post(activity, "ATS", "setEmail", JSONObject().put("email", "earlier@example.com"))
        Host.await { Host.identity.hold.get() == null }
        Host.post(activity, "ATS", "setEmail", JSONObject().put("email", "current@example.com"))
        Host.await { envelope(activity).isNotEmpty() }
        val current = envelope(activity)
        held.countDown()
        Host.await { Host.identity.envelopes.size == fetched + 3 }
        // Half a second more lets any late handling of the released envelope land, so an overwrite
        // would show in the assertion below.
        val settled = System.currentTimeMillis() + 500
        Host.await { System.currentTimeMillis() > settled }
        assertEquals(listOf(current, "idl_env=$current"), listOf(envelope(activity), CookieManager.getInstance().getCookie("https://localhost")))
        // Clearing answers cleared true and leaves getEnvelope with an empty string; setEmail
        // without options is then refused.
        assertTrue(Host.post(activity, "ATS", "clearEnvelope").last().getJSONObject("data").getBoolean("cleared"))
        assertEquals("", envelope(activity))
        assertEquals("Email is required", error(Host.post(activity, "ATS", "setEmail").last()))
    }

    @Test
    fun getEnvelopeNeedsConsent() {
        signIn("consent@example.com")
        var failure: Exception? = null
        // LRAtsManager is a process-wide object, so the finally restores consent for later tests.
        // The refusal comes back synchronously, which is why failure can be read right after the
        // call.
        LRAtsManager.setHasConsentForNoLegislation(false)
        try {
            LRAtsManager.getEnvelope(LREmailIdentifier("consent@example.com")) { _, e -> failure = e }
        } finally {
            LRAtsManager.setHasConsentForNoLegislation(true)
        }
        assertEquals("No consent to fetch an envelope", failure?.message)
    }

    private val client by lazy { RetrofitClient(Host.identity.url) }

    /**
     * Blocks until the configuration id loads; loadConfiguration throws if the server refuses that
     * id.
     */
    private fun configuration(id: String) = ConfigurationProvider(client).also { runBlocking { it.loadConfiguration(id) } }

    /**
     * Defaults to the app's configuration and the SDK's own envelope provider, which holds the
     * envelope that signIn fetched.
     */
    private fun post(data: JSONObject?, configurations: ConfigurationProvider = configuration("galsavex-news-android"),
                     envelopes: EnvelopeProvider? = LRAtsManager.envelopeProvider) = runBlocking {
        ECSTProvider(client, configurations, envelopes).postECSTData(
            LReCSTData(data), LegalRule.NO_LEGISLATION, Geolocation(), 2, "nz.co.galsavex.android.news", emptyMap()
        )
    }

    @Test
    fun postECSTDataPostsToTheSegmentEndpoint() {
        signIn("ecst@example.com")
        // A null message means the post went through.
        assertNull(post(JSONObject().put("segment", "sports"))?.message)
        val segment = Host.identity.segments.last()
        assertEquals(317, segment.ecstId)
        assertEquals("{\"segment\":\"sports\"}", segment.body)
    }

    @Test
    fun postECSTDataChecks() {
        signIn("checks@example.com")
        val data = JSONObject().put("segment", "sports")
        val posted = Host.identity.segments.size
        // The refusals are checked by message in turn: null data, an unapproved placement, a
        // missing ecstId, and a new envelope provider whose remembered envelope is still null.
        assertEquals("eCST data is null, can't post the data", post(null)!!.message)
        assertTrue(post(data, configuration("galsavex-news-unapproved"))!!.message.startsWith("Placement is not approved yet."))
        assertTrue(post(data, configuration("galsavex-news-no-ecst"))!!.message.startsWith("ecstId is null or empty"))
        assertEquals("Envelope data is null or empty, can't post the eCST Data",
            post(data, envelopes = EnvelopeProvider(client, configuration("galsavex-news-android")))!!.message)
        // A null approval lets the post go; the server refuses an unapproved subscription.
        assertTrue(post(data, configuration("galsavex-news-pending"))!!.message.endsWith("response code: 403"))
        // None of the five refusals, the server's 403 included, added a segment.
        assertEquals(posted, Host.identity.segments.size)
    }
}
