package com.ralrazo.sharing.snapshot

import com.ralrazo.sharing.relay.RelayClient
import org.layeredencryption.CryptoProvider

/** A snapshot generation on the relay at `snapshot/<generation>`, sealed under the calendar keys. */
class SnapshotTransfer(
    private val client: RelayClient,
    private val provider: CryptoProvider,
    keys: ByteArray,
    private val calendarId: String,
) {
    /**
     * A key of its own for snapshots, derived from [keys].
     */
    private val key = provider.hmac(keys, "snapshots".encodeToByteArray())

    /** The snapshot's plaintext; null when the relay has none of [generation]. */
    suspend fun open(generation: Int): ByteArray? =
        client.get("snapshot/$generation")?.let { provider.open(key, it, aad(generation)) }

    /**
     * No lifetime, so the relay keeps it until it is deleted.
     */
    suspend fun put(generation: Int, plaintext: ByteArray) =
        client.put("snapshot/$generation", provider.seal(key, plaintext, aad(generation)))

    /**
     * put and open must build the same data, e.g. "cal1/3" for calendar "cal1" and generation 3.
     */
    private fun aad(generation: Int) = "$calendarId/$generation".encodeToByteArray()
}
