// The HTTP part of the stand-in servers: a server on this machine's loopback whose handler
// answers each request with a status and a body.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

fun localServer(contentType: String, answer: (HttpExchange) -> Pair<Int, String>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (code, body) = answer(exchange)
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", contentType)
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Requests are answered on their own threads, so a held answer keeps back no other.
        executor = Executors.newCachedThreadPool()
        start()
    }

/** The name and value pairs of a query string or form body, in order. */
fun decodeForm(text: String?): List<Pair<String, String>> =
    (text ?: "").split("&").filter { it.contains("=") }.map {
        val (key, value) = it.split("=", limit = 2)
        key to URLDecoder.decode(value, "UTF-8")
    }
