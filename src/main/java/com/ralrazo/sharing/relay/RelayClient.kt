package com.ralrazo.sharing.relay

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** A key-value slot on the relay. Keys may contain '/'. */
interface RelayClient {
    suspend fun get(key: String): ByteArray?

    /** A null [lifetime] keeps the value until it is deleted. */
    suspend fun put(key: String, value: ByteArray, lifetime: Duration? = null)
    suspend fun delete(key: String)
    suspend fun list(prefix: String): List<String>

    /** The newest snapshot generation and membership log the slot holds. */
    suspend fun state(): RelayState = RelayState(
        list("snapshot/").mapNotNull { it.removePrefix("snapshot/").toIntOrNull() }.maxOrNull()?.let(::SnapshotInfo),
        get("log"),
    )
}

class SnapshotInfo(val generation: Int)

class RelayState(val snapshot: SnapshotInfo?, val membershipLog: ByteArray?)

/** The relay's HTTP API at [baseUrl], for [slot]. */
class HttpRelayClient(private val http: HttpClient, baseUrl: String, slot: String) : RelayClient {
    /**
     * trimEnd keeps a base URL ending in '/' from producing "//".
     */
    private val kv = "${baseUrl.trimEnd('/')}/kv/$slot"
    private val keys = "${baseUrl.trimEnd('/')}/keys/$slot"

    override suspend fun get(key: String): ByteArray? = reaching {
        val response = http.get("$kv/$key")
        // 404 means absent; any other non-success status throws.
        if (response.status == HttpStatusCode.NotFound) null else response.checked().bodyAsBytes()
    }

    override suspend fun put(key: String, value: ByteArray, lifetime: Duration?) = reaching {
        http.put("$kv/$key") {
            // The ttl is in whole seconds, rounded up: 1500 ms gives 2 and 1 ms gives 1.
            lifetime?.let { parameter("ttl", (it.inWholeMilliseconds + 999) / 1000) }
            setBody(value)
        }.checked()
        // Keeps the result Unit, as the interface declares.
        Unit
    }

    override suspend fun delete(key: String) = reaching {
        http.delete("$kv/$key").checked()
        Unit
    }

    override suspend fun list(prefix: String): List<String> = reaching {
        // One key per line; blank lines are dropped.
        http.get("$keys/$prefix").checked().bodyAsText().lines().filter { it.isNotEmpty() }
    }

    /** A relay that can't be reached is a failure of the relay channel. */
    private suspend fun <T> reaching(call: suspend () -> T): T = try {
        call()
    } catch (failure: IOException) {
        // Only IOException is wrapped; other exceptions pass through unchanged.
        throw RelayChannelException("The relay could not be reached: $failure")
    }

    private fun HttpResponse.checked() = apply {
        if (!status.isSuccess()) throw RelayChannelException("The relay answered $status")
    }
}

/** A rendezvous on the relay where two devices leave each other values. */
class HandshakeIntermediary(private val client: RelayClient, private val onClose: () -> Unit = {}) {
    suspend fun put(key: String, value: ByteArray, lifetime: Duration = DEFAULT_LIFETIME) =
        client.put(key, value, lifetime)

    /** Polls every [every] for [key]; null when [timeout] passes first. */
    suspend fun await(
        key: String,
        timeout: Duration,
        every: Duration = 1.seconds,
    ): ByteArray? = withTimeoutOrNull(timeout) {
        // The first read happens without waiting.
        var value = client.get(key)
        while (value == null) {
            delay(every)
            value = client.get(key)
        }
        value
    }

    suspend fun delete(key: String) = client.delete(key)

    /** Deletes everything left at the rendezvous. */
    suspend fun clear() = client.list("").forEach { client.delete(it) }

    fun close() = onClose()

    private companion object {
        val DEFAULT_LIFETIME = 10.minutes
    }
}

/** An intermediary on its own HTTP client; null when [baseUrl] is not an http(s) URL. */
fun platformHandshakeIntermediary(baseUrl: String, rendezvous: String): HandshakeIntermediary? {
    // Other schemes are refused before an HTTP client exists, so none is left open.
    if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) return null
    val http = HttpClient(Java)
    // Closing the intermediary closes the HTTP client made here.
    return HandshakeIntermediary(HttpRelayClient(http, baseUrl, rendezvous), http::close)
}

open class RelayChannelException(message: String) : Exception(message)

/** No frame came in time; [midCeremony] once the other device had been heard from. */
class RelayChannelTimeout(val midCeremony: Boolean) : RelayChannelException("No frame came in time")

/** A frame that was not made with this code. */
class RelayCodeRejected : RelayChannelException("A frame was not made with this code")
