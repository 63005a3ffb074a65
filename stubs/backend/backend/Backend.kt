// Stand-in for the app's server: a small in-memory HTTP server for the API that the app's
// Retrofit interface (app.client.core.data.network.ApiService) defines. Tests start it
// in-process on a free loopback port; `main` serves it on a given port.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class Request(val params: Map<String, String>, val body: JsonObject, val token: String?) {
    fun int(name: String) = params[name]?.toIntOrNull() ?: body.get(name)?.takeIf { !it.isJsonNull }?.asInt
    fun str(name: String) = params[name] ?: body.get(name)?.takeIf { !it.isJsonNull }?.asString
}

class Reply(val status: Int, val body: Any?)

fun ok(data: Any?) = Reply(200, mapOf("data" to data))
fun fail(status: Int, message: String) = Reply(status, mapOf("message" to message))

class Backend {
    private val routes = mutableListOf<Triple<String, List<String>, (Request) -> Reply>>()
    private var server: HttpServer? = null
    val login = LoginRoutes(this)
    val live = LiveRoutes(this)
    val resources = ResourceRoutes(this)

    /** Adds a handler for METHOD and a path whose {name} segments become parameters; it wins over earlier ones. */
    fun route(method: String, path: String, handler: (Request) -> Reply) {
        routes += Triple(method, path.trim('/').split('/'), handler)
    }

    fun start(port: Int = 0): Backend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        return this
    }

    val port get() = server!!.address.port
    val baseUrl get() = "http://127.0.0.1:$port/"

    fun stop() = server?.stop(0)

    private fun handle(exchange: HttpExchange) {
        val segments = exchange.requestURI.path.trim('/').split('/')
        val params = mutableMapOf<String, String>()
        exchange.requestURI.rawQuery?.split('&')?.filter { '=' in it }?.forEach {
            params[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        // the route added last wins, so a test can put its own answer in front
        val match = routes.lastOrNull { (method, pattern, _) ->
            method == exchange.requestMethod && pattern.size == segments.size &&
                pattern.indices.all { pattern[it].startsWith("{") || pattern[it] == segments[it] }
        }
        val reply = if (match == null) fail(404, "No such API") else {
            match.second.forEachIndexed { i, p -> if (p.startsWith("{")) params[p.trim('{', '}')] = segments[i] }
            match.third(Request(params, body, exchange.requestHeaders.getFirst("x-access-token")))
        }
        val bytes = Gson().toJson(reply.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend().start(args.firstOrNull()?.toInt() ?: 8080)
            println("backend on ${backend.baseUrl}")
        }
    }
}
