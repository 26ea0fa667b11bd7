package com.ralrazo.sharing.relay

import com.ralrazo.sharing.storage.AckLedger
import com.ralrazo.sharing.sync.SyncEngine
import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHexString

/** What a mailbox round did, and the newest snapshot generation the relay advertised. */
class MailboxRound(
    val pulled: Int,
    val pushed: Int,
    val confirmed: Int,
    val allConfirmed: Boolean,
    val snapshotGeneration: Int?,
)

/**
 * Exchanges the engine's lanes through a relay slot: `lane/<deviceId>/<seq>` entries,
 * `ack/<reader>/<lane>` for what each reader collected, and `log` for the membership log.
 */
class MailboxSync(
    private val engine: SyncEngine,
    private val relay: RelayClient,
    private val ackLedger: AckLedger,
    private val selfDeviceId: String,
    private val fetchMembershipLog: () -> ByteArray?,
    private val onEvictionHook: (ByteArray) -> Unit,
) {
    /** Pushes own entries past the ledger, pulls each peer lane past its cursor and acks it. */
    suspend fun runOnce(state: RelayState? = null): MailboxRound {
        val relayState = state ?: relay.state()
        val ownLog = fetchMembershipLog()
        val servedLog = relayState.membershipLog
        // The relay has no log: publish ours. It serves a different one, or we have none: hand it
        // to the hook. Equal logs do nothing.
        if (servedLog == null) ownLog?.let { relay.put("log", it) }
        else if (ownLog == null || !servedLog.contentEquals(ownLog)) onEvictionHook(servedLog)

        // pushedThrough moves only after every put succeeded; a failed put throws first, so the
        // next round resends from the same point.
        val own = engine.sealedOwnAfter(ackLedger.pushedThrough)
        for ((seq, sealed) in own) relay.put(laneKey(selfDeviceId, seq), sealed)
        own.lastOrNull()?.let { ackLedger.pushedThrough = it.first }

        var pulled = 0
        // Keys not shaped `lane/<id>/<seq>` are ignored, as is this device's own lane.
        val lanes = relay.list("lane/").mapNotNull(::parseLaneKey)
            .filter { it.first != selfDeviceId }
            .groupBy({ it.first }, { it.second })
        for ((lane, seqs) in lanes) {
            // Ascending, so ingest sees entries in order: cursor 5 with seqs 4, 7, 6 gives 6 then
            // 7.
            val fresh = seqs.filter { it > engine.cursor(lane) }.sorted()
            // An entry gone between list and get is skipped and not counted.
            for (seq in fresh) relay.get(laneKey(lane, seq))?.let { engine.ingest(lane, seq, it); pulled++ }
            // The ack holds the cursor after ingesting, not the last listed seq.
            if (fresh.isNotEmpty()) relay.put("ack/$selfDeviceId/$lane", "${engine.cursor(lane)}".encodeToByteArray())
        }

        val readers = relay.list("ack/")
            .filter { it.endsWith("/$selfDeviceId") && !it.startsWith("ack/$selfDeviceId/") }
        // The slowest reader decides: readers at 12 and 9 give 9; no readers give 0.
        val collected = readers.mapNotNull { relay.get(it)?.decodeToString()?.toLongOrNull() }.minOrNull() ?: 0
        // Acked 7 and collected 9 give 2 confirmed; never negative.
        val confirmed = (collected - ackLedger.ackedThrough).coerceAtLeast(0).toInt()
        if (collected > ackLedger.ackedThrough) ackLedger.ackedThrough = collected
        return MailboxRound(
            pulled,
            own.size,
            confirmed,
            ackLedger.ackedThrough >= engine.cursor(selfDeviceId),
            relayState.snapshot?.generation,
        )
    }

    /**
     * Zero-padded to 12 digits so key order matches number order: 42 becomes "000000000042".
     */
    private fun laneKey(lane: String, seq: Long) = "lane/$lane/${"$seq".padStart(12, '0')}"

    private fun parseLaneKey(key: String): Pair<String, Long>? {
        val parts = key.split('/')
        // Exactly three segments parse, so a device id containing '/' is never read back.
        return if (parts.size == 3) parts[2].toLongOrNull()?.let { parts[1] to it } else null
    }
}

object RelaySlot {
    /** The calendar's mailbox slot, derived from its master key. */
    fun idFor(provider: CryptoProvider, masterKey: ByteArray): String =
        provider.hmac(masterKey, "relay slot".encodeToByteArray()).toHexString()
}

object LinkRendezvous {
    /**
     * Exactly three groups of four digits; spaces or other separators are rejected.
     */
    private val CODE = Regex("\\d{4}-\\d{4}-\\d{4}")

    /** The rendezvous for a link code; null for a malformed code. */
    fun forCode(provider: CryptoProvider, canonical: String): String? =
        if (CODE.matches(canonical)) provider.sha256("link/$canonical".encodeToByteArray()).toHexString() else null
}

object SyncServerChoice {
    /** The relay to use: the system property `relay.url`, else a local one. */
    fun defaultRelayUrl(): String = System.getProperty("relay.url") ?: "http://localhost:8787"
}
