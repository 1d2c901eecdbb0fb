// Stand-in for the identity server that the SDK's Retrofit services call, on this machine: the
// configurations of the ids in ats-configurations.json, envelopes derived from the publisher id and
// the hashed ids, refreshes of envelopes it issued, and the eCST segment endpoint, which keeps the
// posts for an approved subscription's ecstId and an envelope it issued.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class IdentityServer(configurationFile: File) {

    class Segment(val ecstId: Int, val envelope: String, val body: String)

    private val configurations: Map<String, JsonObject> =
        JsonParser.parseString(configurationFile.readText()).asJsonObject.entrySet()
            .associate { it.key to it.value.asJsonObject }
    private val issued = ConcurrentHashMap.newKeySet<String>()

    /** The envelope requests that were answered with a new envelope, in order. */
    val envelopes = CopyOnWriteArrayList<String>()
    val segments = CopyOnWriteArrayList<Segment>()

    /** When set, the next envelope request is answered only once this latch opens. */
    val hold = AtomicReference<CountDownLatch?>()

    private val server = localServer("application/json") { exchange ->
        answer(exchange.requestMethod, exchange.requestURI.path, decodeForm(exchange.requestURI.rawQuery),
            exchange.requestBody.readBytes().decodeToString())
    }

    val url: String = "http://127.0.0.1:${server.address.port}/"

    private fun answer(method: String, path: String, query: List<Pair<String, String>>, body: String): Pair<Int, String> {
        val pid = query.firstOrNull { it.first == "pid" }?.second?.toIntOrNull()
        val values = query.filter { it.first == "iv" }.map { it.second }
        return when {
            method == "GET" && path.startsWith("/configuration/") ->
                configurations[path.removePrefix("/configuration/")]?.let { 200 to it.toString() }
                    ?: (404 to error("Unknown configuration"))
            method == "GET" && path == "/identity/v2/envelope" -> when {
                !isPublisher(pid) -> 400 to error("Unknown publisher")
                values.isEmpty() -> 400 to error("No identifier")
                else -> {
                    hold.getAndSet(null)?.await()
                    200 to json("envelope", issue("$pid|${values.joinToString("|")}").also { envelopes.add(it) })
                }
            }
            method == "GET" && path == "/identity/v2/envelope/refresh" -> when {
                !isPublisher(pid) -> 400 to error("Unknown publisher")
                values.isEmpty() || !values.all { it in issued } -> 400 to error("Envelope not issued here")
                else -> 200 to json("envelope", issue("refresh|$pid|${values.joinToString("|")}"))
            }
            method == "POST" && path == "/segment" -> when {
                configurations.values.none { it.get("ecstId")?.asInt == pid && it.get("isPlacementApproved")?.asBoolean == true } ->
                    403 to error("No approved eCST subscription")
                values.size != 1 || values[0] !in issued -> 400 to error("Envelope not issued here")
                else -> {
                    segments.add(Segment(pid!!, values[0], body))
                    200 to "{}"
                }
            }
            else -> 404 to error("Not found")
        }
    }

    private fun isPublisher(id: Int?) = id != null && configurations.values.any { it.get("publisherId")?.asInt == id }

    private fun issue(source: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(source.toByteArray()))
            .also { issued.add(it) }

    private fun error(message: String) = json("error", message)

    private fun json(key: String, value: String) = JsonObject().apply { addProperty(key, value) }.toString()
}
