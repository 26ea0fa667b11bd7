// Stand-in for the relay server, which can't be had: a key-value store with time-to-live over
// HTTP. It knows nothing of mailboxes; the clients build them from keys.
//   PUT /kv/{slot}/{key}?ttl=SECONDS   GET /kv/{slot}/{key}   DELETE /kv/{slot}/{key}
//   GET /keys/{slot}/{prefix}          (live keys under the prefix, one a line)
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.Executors

class RelayServer(port: Int = 0) {
    private class Item(val value: ByteArray, val expiresAt: Long)

    /** Values by "slot/key". */
    private val items = ConcurrentSkipListMap<String, Item>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> exchange.use { runCatching { handle(it) }.onFailure { _ -> it.reply(500) } } }
    }

    val url: String get() = "http://localhost:${server.address.port}"

    fun start(): RelayServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun live(name: String): Item? =
        items[name]?.takeIf { it.expiresAt > System.currentTimeMillis() } ?: run { items.remove(name); null }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val name = path.substringAfter('/').substringAfter('/')
        when {
            path.startsWith("/keys/") && exchange.requestMethod == "GET" -> {
                val slot = name.substringBefore('/') + "/"
                val prefix = slot + name.substringAfter('/', "")
                val keys = items.tailMap(prefix).keys.takeWhile { it.startsWith(prefix) }.filter { live(it) != null }
                exchange.reply(200, keys.joinToString("") { it.removePrefix(slot) + "\n" }.encodeToByteArray())
            }
            !path.startsWith("/kv/") || !name.contains('/') -> exchange.reply(404)
            exchange.requestMethod == "GET" -> live(name)?.let { exchange.reply(200, it.value) } ?: exchange.reply(404)
            exchange.requestMethod == "PUT" -> {
                val ttl = exchange.requestURI.query?.substringAfter("ttl=", "")?.toLongOrNull()
                val expiresAt = ttl?.let { System.currentTimeMillis() + it * 1000 } ?: Long.MAX_VALUE
                items[name] = Item(exchange.requestBody.readBytes(), expiresAt)
                exchange.reply(204)
            }
            exchange.requestMethod == "DELETE" -> { items.remove(name); exchange.reply(204) }
            else -> exchange.reply(405)
        }
    }

    private fun HttpExchange.reply(status: Int, body: ByteArray = ByteArray(0)) {
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.write(body)
    }

    companion object {
        /** Serves on the port given, 8787 by default, until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = RelayServer(args.firstOrNull()?.toInt() ?: 8787).start()
            println("Relay serving at ${relay.url}")
        }
    }
}
