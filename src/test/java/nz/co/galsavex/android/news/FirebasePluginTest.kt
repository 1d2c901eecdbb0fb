/*
 * Checks the Firebase plugin by reading Firebase Analytics' own verbose log lines from
 * Robolectric's ShadowLog. It also reaches the plugin's private JSON-to-Bundle conversion by
 * reflection.
 */
package nz.co.galsavex.android.news

import android.os.Bundle
import android.util.Log
import nz.co.galsavex.android.news.plugins.FirebasePlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class FirebasePluginTest : AppTest() {

    /**
     * The FA tag must be loggable at VERBOSE before each test, or the event lines never reach
     * ShadowLog.
     */
    @Before
    fun logMeasurement() = ShadowLog.setLoggable("FA", Log.VERBOSE)

    /** Firebase's own log line for the event, once measurement has handled it. */
    private fun logged(name: String): String {
        // The trailing comma stops one event name from matching a longer name that starts with it;
        // the latest matching line wins.
        val line = { ShadowLog.getLogsForTag("FA").map { it.msg }.lastOrNull { it.startsWith("Logging event:") && "name=$name," in it } }
        // Host.await returns silently at its deadline, so a missing line fails at the !! below.
        Host.await { line() != null }
        return line()!!
    }

    @Test
    fun logEventReachesAnalytics() {
        val activity = Host.launch()
        val params = JSONObject().put("user_id", "123").put("profile_id", "42").put("section", "politics")
        assertTrue(Host.post(activity, "Firebase", "logEvent", JSONObject().put("name", "article_view").put("params", params)).last().getBoolean("success"))
        val line = logged("article_view")
        for (param in listOf("user_id=123", "profile_id=42", "section=politics")) {
            assertTrue(line, param in line)
        }
        assertEquals("name property is missing", error(Host.post(activity, "Firebase", "logEvent", JSONObject().put("params", params)).last()))
    }

    @Test
    fun idRulesAndArrayConversion() {
        val activity = Host.launch()
        val cleared = { ShadowLog.getLogsForTag("FA").count { it.msg == "User property removed: user_id(_id)" } }
        // Both id pairs are expected to leave user_id and profile_id out of the event and to clear
        // the user property exactly once.
        for ((userId, profileId) in listOf("abc" to "x42", "0" to "")) {
            val clearedBefore = cleared()
            val params = JSONObject().put("user_id", userId).put("profile_id", profileId).put("kept", "yes")
            Host.post(activity, "Firebase", "logEvent", JSONObject().put("name", "rules_$userId").put("params", params))
            val line = logged("rules_$userId")
            assertTrue(line, "kept=yes" in line)
            assertFalse(line, "user_id" in line || "profile_id" in line)
            // Waits for the removal, then requires exactly one more, so a doubled removal fails.
            Host.await { cleared() > clearedBefore }
            assertEquals(clearedBefore + 1, cleared())
        }
        // An event without a user_id keeps the user id that an earlier event set.
        Host.post(activity, "Firebase", "logEvent", JSONObject().put("name", "signed_in").put("params", JSONObject().put("user_id", "123")))
        logged("signed_in")
        val clearedBefore = cleared()
        Host.post(activity, "Firebase", "logEvent", JSONObject().put("name", "no_user").put("params", JSONObject().put("kept", "yes")))
        logged("no_user")
        assertEquals(clearedBefore, cleared())
        // convertJsonToBundle is private, so renaming it or changing its parameter type breaks
        // this lookup.
        val convert = FirebasePlugin::class.java.getDeclaredMethod("convertJsonToBundle", JSONObject::class.java)
            .apply { isAccessible = true }
        val bundle = convert.invoke(FirebasePlugin(), JSONObject()
            .put("nested", JSONObject().put("count", 2))
            .put("tags", JSONArray().put("a").put("b"))
            .put("scores", JSONArray().put(1).put(2.5))
            .put("mixed", JSONArray().put(1).put("a"))
            .put("empty", JSONArray())) as Bundle
        assertEquals(2, bundle.getBundle("nested")!!.getInt("count"))
        assertArrayEquals(arrayOf("a", "b"), bundle.getStringArray("tags"))
        assertArrayEquals(floatArrayOf(1f, 2.5f), bundle.getFloatArray("scores"), 0f)
        // The key set shows that the mixed-type array and the empty array are dropped rather than
        // stored, while 1 and 2.5 became a float array.
        assertEquals(setOf("nested", "tags", "scores"), bundle.keySet().toSet())
    }
}
