/*
 * Drives the SNS plugin through the bridge against the SNS server that Host runs, checking both
 * the plugin's answers and the server's stored endpoints and subscriptions. Listeners are added
 * before each call, because Host.post collects only the events sent while it waits, and a listen
 * call stays open for 500 ms. Each call's answer list holds the events sent before it resolved. A
 * test therefore finds an event by its listener's callback id and takes the call's own answer as
 * the last one.
 */
package nz.co.galsavex.android.news

import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SnsPluginTest : AppTest() {

    private val appArn = "arn:aws:sns:ap-southeast-2:123456789012:app/GCM/Stuff"
    private val topic = JSONObject().put("id", "breaking").put("name", "Breaking news")
        .put("description", "Alerts for breaking news").put("arn", "arn:aws:sns:ap-southeast-2:123456789012:breaking")

    /**
     * Creates an endpoint for the token under appArn and returns the endpoint ARN the plugin
     * answers with.
     */
    private fun createEndpoint(activity: MainActivity, token: String): String =
        Host.post(activity, "SNS", "createEndpointArn", JSONObject().put("token", token).put("appArn", appArn))
            .last().getJSONObject("data").getString("endpointArn")

    @Test
    fun endpointCalls() {
        val activity = Host.launch()
        val errors = Host.listen(activity, "SNS", "setEndpointArnEnabledError")
        val arn = createEndpoint(activity, "token-endpoint")
        val options = JSONObject().put("endpointArn", arn)
        assertEquals("true", Host.sns.endpoints[arn]!!["Enabled"])
        // Disabling it on the server alone shows that getEndpointArnEnabled reads the live
        // attribute rather than a value the plugin kept.
        Host.sns.endpoints[arn]!!["Enabled"] = "false"
        assertEquals("false", Host.post(activity, "SNS", "getEndpointArnEnabled", options).last().getJSONObject("data").getString("enabled"))
        // setEndpointArnEnabled gets no enabled value here and turns the endpoint on, answering
        // with its ARN and "true".
        val enabled = Host.post(activity, "SNS", "setEndpointArnEnabled", options).last().getJSONObject("data")
        assertEquals(listOf(arn, "true"), listOf(enabled.getString("endpointArn"), enabled.getString("enabled")))
        assertTrue(Host.post(activity, "SNS", "deleteEndpointArn", options).last().getBoolean("success"))
        assertNull(Host.sns.endpoints[arn])
        val answers = Host.post(activity, "SNS", "getEndpointArnEnabled", options)
        assertTrue(error(answers.last())!!.startsWith("Endpoint does not exist"))
        // A failed getEndpointArnEnabled is also reported on the setEndpointArnEnabledError event,
        // alongside the rejection.
        assertTrue(answers.any { it.getString("callbackId") == errors && it.getJSONObject("data").has("error") })
    }

    @Test
    fun subscribeAndUnsubscribe() {
        val activity = Host.launch()
        val subscribed = Host.listen(activity, "SNS", "topicSubscribe")
        val endpointArn = createEndpoint(activity, "token-topic")
        val answers = Host.post(activity, "SNS", "subscribeToTopic", JSONObject().put("endpointArn", endpointArn).put("topic", topic))
        // first throws if the subscribe event never came, so this also checks that the event
        // fires.
        val event = answers.first { it.getString("callbackId") == subscribed }.getJSONObject("data")
        assertEquals("breaking", event.getString("id"))
        val subscriptionArn = event.getString("subscriptionArn")
        assertEquals(endpointArn, Host.sns.subscriptions[subscriptionArn]!!.endpointArn)
        assertTrue(answers.last().getBoolean("success"))
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The topic id becomes the notification channel id, with the topic's name and description.
        val channel = notifications.getNotificationChannel("breaking")
        assertEquals(listOf("Breaking news", "Alerts for breaking news"), listOf(channel.name, channel.description))

        val unsubscribe = JSONObject().put("topic", JSONObject().put("id", "breaking").put("subscriptionArn", subscriptionArn))
        assertTrue(Host.post(activity, "SNS", "unsubscribeFromTopic", unsubscribe).last().getBoolean("success"))
        // Unsubscribing deletes the channel as well as the server's subscription.
        assertNull(notifications.getNotificationChannel("breaking"))
        assertFalse(Host.sns.subscriptions.containsKey(subscriptionArn))
    }

    @Test
    fun missingValuesFireTheirErrorEvents() {
        val activity = Host.launch()
        val events = listOf("endpointArnError", "setEndpointArnEnabledError", "deleteEndpointArnError", "topicSubscribeError", "topicUnsubscribeError")
            .associateWith { Host.listen(activity, "SNS", it) }
        // Finds the event answer by the listener id for the named event; first throws if the
        // plugin never sent it.
        fun check(method: String, options: JSONObject, event: String, rejection: String?) {
            val answers = Host.post(activity, "SNS", method, options)
            val error = answers.first { it.getString("callbackId") == events[event] }.getJSONObject("data").getString("error")
            // A rejection's message is the event's error; missing topic fields fire the event and resolve.
            assertTrue(error, error.startsWith(rejection ?: "One or more of the topic properties are invalid"))
            // rejection?.let { error } is null for the resolving cases, so error(answers.last())
            // must then be null. Otherwise the call's rejection message must equal the event's
            // whole error text, not just its start.
            assertEquals(rejection?.let { error }, error(answers.last()))
        }
        val invalid = "One or more of the parameters supplied are invalid."
        check("createEndpointArn", JSONObject().put("appArn", appArn), "endpointArnError", "One or more variables were invalid")
        check("getEndpointArnEnabled", JSONObject(), "setEndpointArnEnabledError", invalid)
        // An empty endpointArn is refused like a missing one.
        check("setEndpointArnEnabled", JSONObject().put("endpointArn", ""), "setEndpointArnEnabledError", invalid)
        check("deleteEndpointArn", JSONObject(), "deleteEndpointArnError", "One or more variables were invalid")
        check("subscribeToTopic", JSONObject().put("topic", topic), "topicSubscribeError", invalid)
        val noName = JSONObject(topic.toString()).put("name", "")
        // A topic with an empty name fires the topic-properties error but still resolves, as does
        // an unsubscribe with no subscriptionArn.
        check("subscribeToTopic", JSONObject().put("endpointArn", "arn").put("topic", noName), "topicSubscribeError", null)
        check("unsubscribeFromTopic", JSONObject().put("topic", JSONObject().put("id", "breaking")), "topicUnsubscribeError", null)
        // Unknown ARNs are refused with not-found messages, which both the event and the rejection
        // carry.
        check("deleteEndpointArn", JSONObject().put("endpointArn", "$appArn/unknown"), "deleteEndpointArnError", "Endpoint does not exist")
        val unknown = JSONObject().put("id", "breaking").put("subscriptionArn", "$appArn/unknown")
        check("unsubscribeFromTopic", JSONObject().put("topic", unknown), "topicUnsubscribeError", "Subscription does not exist")
    }
}
