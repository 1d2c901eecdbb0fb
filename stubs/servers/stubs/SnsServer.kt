// Stand-in for Amazon SNS on this machine: the query API that the AWS Android SDK sends for
// CreatePlatformEndpoint, GetEndpointAttributes, SetEndpointAttributes, DeleteEndpoint, Subscribe
// and Unsubscribe, with endpoints, their attributes and subscriptions kept in memory.
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SnsServer {

    class Subscription(val topicArn: String, val endpointArn: String)

    val endpoints = ConcurrentHashMap<String, MutableMap<String, String>>()
    val subscriptions = ConcurrentHashMap<String, Subscription>()

    private class Failure(val code: String, message: String) : Exception(message)

    private val server = localServer("text/xml") { exchange ->
        val form = decodeForm(exchange.requestBody.readBytes().decodeToString()).toMap()
        val action = form["Action"] ?: ""
        try {
            200 to "<${action}Response xmlns=\"$NS\"><${action}Result>${act(action, form)}</${action}Result>" +
                "<ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId></ResponseMetadata></${action}Response>"
        } catch (e: Failure) {
            (if (e.code == "NotFound") 404 else 400) to "<ErrorResponse xmlns=\"$NS\"><Error><Type>Sender</Type>" +
                "<Code>${e.code}</Code><Message>${escape(e.message!!)}</Message></Error>" +
                "<RequestId>${UUID.randomUUID()}</RequestId></ErrorResponse>"
        }
    }

    val url: String = "http://127.0.0.1:${server.address.port}"

    private fun act(action: String, form: Map<String, String>): String {
        fun param(name: String) = form[name]?.takeIf { it.isNotEmpty() }
            ?: throw Failure("InvalidParameter", "Invalid parameter: $name")
        fun endpoint(arn: String) = endpoints[arn] ?: throw Failure("NotFound", "Endpoint does not exist")
        return when (action) {
            "CreatePlatformEndpoint" -> {
                val application = param("PlatformApplicationArn")
                val token = param("Token")
                if (!Regex("arn:aws:sns:[^:]+:[^:]+:app/[^/]+/[^/]+").matches(application)) {
                    throw Failure("InvalidParameter", "Invalid parameter: PlatformApplicationArn")
                }
                // The same token on the same application gives the same endpoint, as SNS does.
                val arn = application.replace(":app/", ":endpoint/") + "/" + uuid(application + token)
                // Only Enabled and Token are stored, and any CustomUserData or Attributes in the
                // request are ignored, unlike SNS, which keeps them as attributes of the endpoint.
                endpoints.putIfAbsent(arn, ConcurrentHashMap(mapOf("Enabled" to "true", "Token" to token)))
                "<EndpointArn>${escape(arn)}</EndpointArn>"
            }
            "GetEndpointAttributes" -> endpoint(param("EndpointArn")).entries.joinToString("", "<Attributes>", "</Attributes>") {
                "<entry><key>${escape(it.key)}</key><value>${escape(it.value)}</value></entry>"
            }
            "SetEndpointAttributes" -> {
                val attributes = endpoint(param("EndpointArn"))
                generateSequence(1) { it + 1 }.takeWhile { form.containsKey("Attributes.entry.$it.key") }
                    .forEach { attributes[form.getValue("Attributes.entry.$it.key")] = form["Attributes.entry.$it.value"] ?: "" }
                ""
            }
            "DeleteEndpoint" -> {
                endpoints.remove(param("EndpointArn")) ?: throw Failure("NotFound", "Endpoint does not exist")
                ""
            }
            "Subscribe" -> {
                val topic = param("TopicArn")
                val endpointArn = param("Endpoint")
                // The topic is never looked up, so any TopicArn gets a subscription, unlike SNS,
                // which answers NotFound for a topic that does not exist.
                if (param("Protocol") == "application") endpoint(endpointArn)
                val arn = topic + ":" + uuid(topic + endpointArn)
                subscriptions[arn] = Subscription(topic, endpointArn)
                "<SubscriptionArn>${escape(arn)}</SubscriptionArn>"
            }
            "Unsubscribe" -> {
                subscriptions.remove(param("SubscriptionArn")) ?: throw Failure("NotFound", "Subscription does not exist")
                ""
            }
            else -> throw Failure("InvalidAction", "Unknown action: $action")
        }
    }

    private fun uuid(source: String) = UUID.nameUUIDFromBytes(source.toByteArray()).toString()

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    private companion object {
        const val NS = "http://sns.amazonaws.com/doc/2010-03-31/"
    }
}
