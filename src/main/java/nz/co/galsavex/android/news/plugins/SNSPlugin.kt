/*
 * Bridges a Capacitor web layer to Amazon SNS mobile push: it registers a device token as a
 * platform endpoint, reads and turns on that endpoint's Enabled attribute, deletes the endpoint,
 * and subscribes it to topics or unsubscribes it. load() must run before any plugin method,
 * because it fills the two lateinit fields in the companion object, the notification manager and
 * the SNS client, which the later calls share. Each public method reads its arguments from the
 * PluginCall, checks them for null or empty, has a private helper build one SDK request, and
 * answers with resolve or reject. Failures are also sent to listeners under a per-operation event
 * name, with the message under the "error" key. Each subscribed topic is paired with an Android
 * notification channel of the same id, made on subscribe and removed on unsubscribe.
 */
package nz.co.galsavex.android.news.plugins

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import com.amazonaws.AmazonServiceException
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.amazonaws.services.sns.model.DeleteEndpointRequest
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest
import com.amazonaws.services.sns.model.SubscribeRequest
import com.amazonaws.services.sns.model.UnsubscribeRequest
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import nz.co.galsavex.android.news.Environment

@CapacitorPlugin(name = "SNS")
class SNSPlugin: Plugin() {

    /**
     * State here is shared by every instance of the plugin, and each call to load() replaces it.
     */
    companion object {
        /**
         * Reading either field before load() has run throws UninitializedPropertyAccessException.
         */
        private lateinit var notificationManager: NotificationManager
        private lateinit var snsClient: AmazonSNSClient

        // Return objects
        private const val RETURN_JSON_KEY_ERROR = "error"

        // Error messages
        private const val ERROR_MESSAGE_INVALID_PARAMS = "One or more of the parameters supplied are invalid."
        /**
         * Used when the topic object lacks a required field, while missing top-level arguments get
         * ERROR_MESSAGE_INVALID_PARAMS or an inline message.
         */
        private const val ERROR_MESSAGE_INVALID_TOPIC = "One or more of the topic properties are invalid"
    }

    /**
     * Capacitor calls this when it registers the plugin, and the activity supplies the
     * notification service.
     */
    override fun load() {
        notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            snsClient = createSNSClient()
        } catch (e: AmazonServiceException) {
            // Rethrowing makes a failed client setup stop plugin loading instead of leaving
            // snsClient unset for later calls.
            throw RuntimeException("Error creating Amazon SNS client", e)
        }
    }

    @PluginMethod
    fun createEndpointArn(call: PluginCall) {
        val token = call.getString("token")
        val appArn = call.getString("appArn")
        val result = JSObject()

        if (token.isNullOrEmpty() || appArn.isNullOrEmpty()) {
            result.put(RETURN_JSON_KEY_ERROR, "One or more variables were invalid")
            // With retain set to true, Capacitor keeps the event until a listener takes it, so a
            // listener added later still sees the failure.
            notifyListeners("endpointArnError", result, true)
            call.reject("One or more variables were invalid")
            return
        }

        try {
            val request = createPlatformEndpointRequest(token, appArn)
            val response = snsClient.createPlatformEndpoint(request)
            val endpointArn = response.endpointArn
            result.put("endpointArn", endpointArn)
            call.resolve(result)
        } catch (e: AmazonServiceException) {
            result.put(RETURN_JSON_KEY_ERROR, e.message)
            notifyListeners("endpointArnError", result, true)
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun getEndpointArnEnabled(call: PluginCall) {
        val endpointArn = call.getString("endpointArn")
        if (endpointArn.isNullOrEmpty()) {
            val result = JSObject()
            result.put(RETURN_JSON_KEY_ERROR, ERROR_MESSAGE_INVALID_PARAMS)
            notifyListeners("setEndpointArnEnabledError", result, true)
            call.reject(ERROR_MESSAGE_INVALID_PARAMS)
            return
        }
        try {
            val enabled = getEndpointEnabledAttribute(endpointArn)
            val result = JSObject()
            result.put("endpointArn", endpointArn)
            result.put("enabled", enabled)
            call.resolve(result)
        } catch (e: Exception) {
            val result = JSObject()
            result.put(RETURN_JSON_KEY_ERROR, e.message)
            notifyListeners("setEndpointArnEnabledError", result, true)
            call.reject(e.message)
            return
        }
    }

    @PluginMethod
    fun setEndpointArnEnabled(call: PluginCall) {
        val endpointArn = call.getString("endpointArn")
        if (endpointArn.isNullOrEmpty()) {
            val result = JSObject()
            result.put(RETURN_JSON_KEY_ERROR, ERROR_MESSAGE_INVALID_PARAMS)
            notifyListeners("setEndpointArnEnabledError", result, true)
            call.reject(ERROR_MESSAGE_INVALID_PARAMS)
            return
        }
        try {
            val request = SetEndpointAttributesRequest()
            request.endpointArn = endpointArn
            request.attributes["Enabled"] = "true"
            snsClient.setEndpointAttributes(request)
            setEndpointEnabledAttribute(endpointArn)
            // Reading the value back after the write makes enabled report what SNS holds, not the
            // value that was sent.
            val enabled = getEndpointEnabledAttribute(endpointArn)
            val result = JSObject()
            result.put("endpointArn", endpointArn)
            result.put("enabled", enabled)
            call.resolve(result)
        } catch (e: Exception) {
            val result = JSObject()
            result.put(RETURN_JSON_KEY_ERROR, e.message)
            notifyListeners("setEndpointArnEnabledError", result, true)
            call.reject(e.message)
            return
        }
    }

    @PluginMethod
    fun deleteEndpointArn(call: PluginCall) {
        val endpointArn = call.getString("endpointArn")
        val result = JSObject()
        if (endpointArn.isNullOrEmpty()) {
            result.put(RETURN_JSON_KEY_ERROR, "One or more variables were invalid")
            notifyListeners("deleteEndpointArnError", result, true)
            call.reject("One or more variables were invalid")
            return
        }
        try {
            val request = createDeleteEndpointRequest(endpointArn)
            snsClient.deleteEndpoint(request)
            call.resolve()
        } catch (e: AmazonServiceException) {
            result.put(RETURN_JSON_KEY_ERROR, e.message)
            notifyListeners("deleteEndpointArnError", result, true)
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun subscribeToTopic(call: PluginCall) {
        val topic = call.getObject("topic")
        val endpointArn = call.getString("endpointArn")
        if (endpointArn.isNullOrEmpty()) {
            val result = JSObject()
            result.put(RETURN_JSON_KEY_ERROR, ERROR_MESSAGE_INVALID_PARAMS)
            notifyListeners("topicSubscribeError", result, true)
            call.reject(ERROR_MESSAGE_INVALID_PARAMS)
            return
        }
        try {
            val id = topic.getString("id")
            val name = topic.getString("name")
            val description = topic.getString("description")
            val arn = topic.getString("arn")
            // All four topic fields must be non-empty. Here the failure is reported only as an
            // event, and the call still resolves at the end.
            if (id.isNullOrEmpty() || name.isNullOrEmpty() || description.isNullOrEmpty() || arn.isNullOrEmpty()) {
                val result = JSObject()
                result.put(RETURN_JSON_KEY_ERROR, ERROR_MESSAGE_INVALID_TOPIC)
                notifyListeners("topicSubscribeError", result, true)
            } else {
                // The channel is made before the SNS subscribe, so if subscribe throws, the
                // channel stays in place.
                createNotificationChannel(id, name, description)
                val topicSubscription = createTopicSubscription(arn, endpointArn)
                val result = JSObject()
                result.put("id", id)
                result.put("subscriptionArn", topicSubscription)
                // The subscription ARN reaches the caller only through this event.
                // unsubscribeFromTopic later needs it, together with the same id.
                notifyListeners("topicSubscribe", result,true)
            }
        } catch (e: Exception) {
            val result = JSObject()
            result.put(RETURN_JSON_KEY_ERROR, e.message)
            notifyListeners("topicSubscribeError", result, true)
            call.reject(e.message)
            return
        }
        call.resolve()
    }

    @PluginMethod
    fun unsubscribeFromTopic(call: PluginCall) {
        val topic = call.getObject("topic")
        try {
            val id = topic.getString("id")
            val subscriptionArn = topic.getString("subscriptionArn")
            if (id.isNullOrEmpty() || subscriptionArn.isNullOrEmpty()) {
                val result = JSObject()
                result.put(RETURN_JSON_KEY_ERROR, ERROR_MESSAGE_INVALID_TOPIC)
                notifyListeners("topicUnsubscribeError", result, true)
            } else {
                // The channel is deleted before the SNS unsubscribe, so a failing unsubscribe
                // still leaves the channel gone.
                deleteNotificationChannel(id)
                deleteTopicSubscription(subscriptionArn)
            }
        } catch (e: Exception) {
            val result = JSObject()
            result.put(RETURN_JSON_KEY_ERROR, e.message)
            notifyListeners("topicUnsubscribeError", result, true)
            call.reject(e.message)
            return
        }
        call.resolve()
    }

    /**
     * Returns the Enabled attribute as SNS reports it, and throws a plain Exception when it is
     * missing or empty so that callers reject.
     */
    private fun getEndpointEnabledAttribute(endpointArn: String): String {
        val request = GetEndpointAttributesRequest()
        request.endpointArn = endpointArn
        val attributes = snsClient.getEndpointAttributes(request).attributes
        val attributeValue = attributes["Enabled"]
        if (attributeValue.isNullOrEmpty()) {
            throw Exception("Failed to get enabled attribute")
        }
        return attributeValue
    }

    private fun setEndpointEnabledAttribute(endpointArn: String) {
        val request = SetEndpointAttributesRequest()
        request.endpointArn = endpointArn
        request.attributes["Enabled"] = "true"
        snsClient.setEndpointAttributes(request)
    }

    /**
     * The protocol "application" makes SNS deliver the topic's messages to the mobile platform
     * endpoint given as endpoint. The returned subscription ARN is what deleteTopicSubscription
     * takes.
     */
    private fun createTopicSubscription(topicARN: String, endpointArn: String): String {
        val request = SubscribeRequest()
        request.topicArn = topicARN
        request.protocol = "application"
        request.endpoint = endpointArn
        val response = snsClient.subscribe(request)
        return response.subscriptionArn
    }

    private fun deleteTopicSubscription(subscriptionArn: String) {
        val request = UnsubscribeRequest()
        request.subscriptionArn = subscriptionArn
        snsClient.unsubscribe(request)
    }

    /**
     * The platform application ARN picks the push service app under which SNS registers the device
     * token.
     */
    private fun createPlatformEndpointRequest(token: String, appArn: String): CreatePlatformEndpointRequest {
        val request = CreatePlatformEndpointRequest()
        request.token = token
        request.platformApplicationArn = appArn
        return request
    }

    private fun createDeleteEndpointRequest(endpointArn: String): DeleteEndpointRequest {
        val request = DeleteEndpointRequest()
        request.endpointArn = endpointArn
        return request
    }

    /**
     * The channel id is the topic id, which lets unsubscribeFromTopic delete it by that id.
     * NotificationChannel needs Android API 26 or later, and creating a channel whose id already
     * exists updates only its name and description.
     */
    private fun createNotificationChannel(channelId: String, channelName: String, channelDescription: String) {
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = channelDescription
        // VISIBILITY_PUBLIC lets the full content of this channel's notifications show on the lock
        // screen.
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.enableVibration(true)
        channel.enableLights(true)
        channel.lightColor = Color.parseColor("#6443AB")
        notificationManager.createNotificationChannel(channel)
    }

    private fun deleteNotificationChannel(channelId: String) {
        notificationManager.deleteNotificationChannel(channelId)
    }

    private fun createSNSClient(): AmazonSNSClient {
        // Each key is joined from three Environment parts in the order A, B, C.
        val accessKey = Environment.accessKeyPartA + Environment.accessKeyPartB + Environment.accessKeyPartC
        val secretKey = Environment.secretKeyPartA + Environment.secretKeyPartB + Environment.secretKeyPartC
        val credentials: AWSCredentials = BasicAWSCredentials(accessKey, secretKey)
        val snsClient = AmazonSNSClient(credentials)
        // Pins every request to Environment's endpoint (ap-southeast-2 unless set), so all app,
        // endpoint, topic and subscription ARNs passed in must belong to that region.
        snsClient.setEndpoint(Environment.snsEndpoint)
        return snsClient
    }
}
