/*
 * Exercises the Parsely, Nielsen and advertising-id plugins through the bridge and checks the
 * state each leaves in its SDK. That covers the Parsely tracker's current video, engaged URL and
 * event list, Nielsen's reported opt-out status, and the ad id read from a Play Services device
 * that the test installs.
 */
package nz.co.galsavex.android.news

import com.parsely.parselyandroid.ParselyTracker
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.PlayServicesDevice

class PluginsTest : AppTest() {

    @Test
    fun parselyCallsReachTheTracker() {
        val activity = Host.launch()
        val tracker = ParselyTracker.sharedInstance()
        val page = JSONObject().put("url", "https://news.example/a").put("urlRef", "https://news.example/")
        assertTrue(Host.post(activity, "Parsely", "trackPageView", page).last().getBoolean("success"))
        // The call without a url is refused and adds no event to the tracker.
        assertEquals("URL must be supplied.", error(Host.post(activity, "Parsely", "trackPageView").last()))
        // tags and thumbUrl are JSON null and must be accepted; authors is an array that becomes a
        // list.
        val metadata = JSONObject().put("authors", JSONArray().put("Jane Doe")).put("videoId", "v1").put("section", "Politics")
            .put("tags", JSONObject.NULL).put("thumbUrl", JSONObject.NULL).put("title", "Budget day")
            .put("pubDate", "2026-12-01T10:00:00Z").put("duration", 120)
        // JSONObject(page.toString()) copies page, so adding videoMetaData leaves page untouched
        // for the later calls.
        Host.post(activity, "Parsely", "trackPlay", JSONObject(page.toString()).put("videoMetaData", metadata))
        val played = tracker.playingVideo!!
        assertEquals(listOf("v1", "Budget day", 120, listOf("Jane Doe")), listOf(played.videoId, played.title, played.durationSeconds, played.authors))
        // The number is the pubDate string's instant in epoch milliseconds, so the trailing Z must
        // be read as UTC.
        assertEquals(1796119200000, played.pubDate!!.timeInMillis)
        val undated = JSONObject().put("videoId", "v2").put("title", "Budget day").put("duration", 60)
        assertTrue(Host.post(activity, "Parsely", "trackPlay", JSONObject(page.toString()).put("videoMetaData", undated)).last().getBoolean("success"))
        // Without pubDate the tracker's date is null, and the call still succeeds.
        assertEquals(listOf("v2", null), listOf(tracker.playingVideo!!.videoId, tracker.playingVideo!!.pubDate))
        Host.post(activity, "Parsely", "trackPause")
        assertNull(tracker.playingVideo)
        Host.post(activity, "Parsely", "trackPlay", page)
        // trackPlay without videoMetaData still starts a video, with id "0".
        assertEquals("0", tracker.playingVideo!!.videoId)
        Host.post(activity, "Parsely", "resetVideo")
        assertNull(tracker.playingVideo)
        Host.post(activity, "Parsely", "startEngagement", page)
        assertEquals("https://news.example/a", tracker.engagedUrl)
        Host.post(activity, "Parsely", "stopEngagement")
        assertNull(tracker.engagedUrl)
        // There are six events: the refused trackPageView adds none, each of the three trackPlay
        // calls adds a videostart, and the vheartbeat falls where trackPause ran.
        assertEquals(
            listOf("pageview", "videostart", "videostart", "vheartbeat", "videostart", "heartbeat"),
            tracker.events.map { it.action }
        )
        assertTrue(tracker.events.all { it.siteId == "sandbox.news.example" })
    }

    @Test
    fun nielsenOptOutFollowsOnlyItsOwnUrls() {
        val activity = Host.launch()
        fun status(method: String, url: String? = null) = Host.post(
            activity, "Nielsen", method, JSONObject().put("url", url)
        ).last().getJSONObject("data").getBoolean("result")
        // Reads and sets alike answer with the boolean in data.result.
        assertFalse(status("getOptOutStatus"))
        assertTrue(status("setOptOutStatus", "nielsenappsdk://1"))
        assertTrue(status("setOptOutStatus", "https://news.example/nielsenappsdk"))
        assertFalse(status("setOptOutStatus", "http://nielsenappsdk://0"))
        assertFalse(status("getOptOutStatus"))
    }

    @Test
    fun getAdIdNeedsPlayServicesAndTracking() {
        val activity = Host.launch()
        val optOut = "Not authorised to retrieve advertising ID"
        // Before any Play Services device is installed, the plugin answers with the opt-out error.
        assertEquals(optOut, error(Host.post(activity, "AdvertisingIdPlugin", "getAdId").last()))
        // With the last argument false, the id comes back with tracking enabled; with true, as
        // below, the plugin refuses with the same opt-out error.
        PlayServicesDevice.install(activity.application, "38400000-8cf0-11bd-b23e-10b96e40000d", false)
        val data = Host.post(activity, "AdvertisingIdPlugin", "getAdId").last().getJSONObject("data")
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", data.getString("adId"))
        assertTrue(data.getBoolean("adTrackingEnabled"))
        PlayServicesDevice.install(activity.application, "38400000-8cf0-11bd-b23e-10b96e40000d", true)
        assertEquals(optOut, error(Host.post(activity, "AdvertisingIdPlugin", "getAdId").last()))
    }
}

/**
 * Null when the answer has no error object; getString throws if an error object lacks a message.
 */
fun error(answer: JSONObject): String? = answer.optJSONObject("error")?.getString("message")
