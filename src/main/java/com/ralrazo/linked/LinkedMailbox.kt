package com.ralrazo.linked

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.relay.HttpRelayClient
import com.ralrazo.sharing.relay.MailboxRound
import com.ralrazo.sharing.relay.MailboxSync
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.relay.RelaySlot
import com.ralrazo.sharing.snapshot.CoDeviceSnapshotCodec
import com.ralrazo.sharing.snapshot.KeptSnapshot
import com.ralrazo.sharing.snapshot.SnapshotKeeper
import com.ralrazo.sharing.snapshot.SnapshotTransfer
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.DeviceRecords
import com.ralrazo.sharing.sync.PartnerEventsWatch
import com.ralrazo.sharing.sync.SyncEngine
import io.ktor.client.HttpClient
import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHexString
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.membership.MembershipVerification

/**
 * A linked client's mailbox round.
 *
 * Each round it adopts the calendar keys the store holds, restores the newest
 * snapshot the relay advertises (keeping it when a keeper is given), and exchanges
 * the lanes through the mailbox slot derived from the calendar's master key. */
class LinkedMailbox(
    private val store: SharedCalendarStore,
    private val provider: CryptoProvider,
    private val http: HttpClient,
    /** Where the kept snapshot lives. Null means it is never kept. */
    private val keeper: SnapshotKeeper?,
    /** Install the bytes a snapshot carries onto the given engine; the calling
     *  surface knows what restoring onto the engine it holds has to do. */
    private val restoreSnapshot: suspend (ByteArray, SyncEngine) -> Unit,
    private val trace: Trace = Trace.None,
    private val logPrefix: String = "Web sync",
    private val relayClientFor: (slot: String, baseUrl: String) -> RelayClient = { slot, baseUrl ->
        HttpRelayClient(http, baseUrl, slot)
    },
) {
    /** Optional trace seams: a snapshot starting, restoring, or failing, and every
     *  mailbox round. Each does nothing unless overridden. */
    interface Trace {
        fun snapshotStarted(generation: Int) {}

        fun snapshotRestored(generation: Int, bytes: Int) {}

        fun snapshotFailed(generation: Int) {}

        fun mailboxRound(
            round: MailboxRound,
            began: ClientTimeline.Moment,
            restoredGenerationBefore: Int,
            restoredFirst: Boolean,
        ) {
        }

        fun catchUpRound(round: MailboxRound, began: ClientTimeline.Moment) {}

        object None : Trace
    }

    /** The last snapshot generation this client holds; zero when it holds none. */
    var restoredGeneration: Int = 0
        private set

    /** How a round went: the mailbox round whose events the caller renders, whether a
     *  snapshot was restored BEFORE that pull, and whether one was restored AFTER it. */
    class Outcome(val mailbox: MailboxRound, val restoredFirst: Boolean, val restoredNow: Boolean)

    /** Install the kept snapshot, if there is one. True when something was restored. */
    suspend fun restoreKept(engine: SyncEngine): Boolean {
        val kept = keeper?.kept() ?: return false
        return runCatching { restoreSnapshot(kept.plaintext, engine) }
            .onSuccess {
                // The generation is taken from the kept snapshot only after the restore succeeds;
                // a failure leaves it as it was.
                restoredGeneration = kept.generation
                compactAgainstKeptSnapshot(engine)
            }
            .onFailure { SharingLog.e("$logPrefix: could not restore the kept snapshot", it) }
            .isSuccess
    }

    private class Relay(val slot: String, val client: RelayClient, val mailbox: MailboxSync)

    /** The cached relay client and mailbox, rebuilt when the slot changes. */
    private var relay: Relay? = null

    /** One mailbox round, or null when the calendar is not configured. */
    suspend fun round(engine: SyncEngine, onRestoredFirst: suspend () -> Unit = {}): Outcome? {
        val baseUrl = store.relayBaseUrl ?: return null
        // Keys are adopted every round, before the master key check, so the engine follows the
        // store even when the round then returns null.
        store.calendarKeys()?.let { engine.adoptKeys(it) }

        val masterKey = store.masterKey() ?: return null
        val slot = RelaySlot.idFor(provider, masterKey)
        // Compared against the slot of the previous round before lastSlot is overwritten below; on
        // the first round lastSlot is null and nothing resets.
        lastSlot?.takeIf { it != slot }?.let {
            SharingLog.d(
                "$logPrefix: the calendar moved to a new mailbox after a device was unlinked",
            )
            // A new slot is a different mailbox, so a generation held from the old one says
            // nothing about the new; zero makes the next round read the relay's state and restore
            // from scratch.
            restoredGeneration = 0
        }
        lastSlot = slot

        val (client, mailbox) = relayFor(slot, baseUrl, engine)
        val roundBegan = ClientTimeline.now()
        val generationBefore = restoredGeneration

        // The relay's state is read only when this client has no snapshot yet.
        val state = if (generationBefore == 0) runCatching { client.state() }.getOrNull() else null
        // The relay state is read only while this client holds no snapshot (generation 0); a
        // failed read yields null, so nothing is restored first and runOnce gets null state.
        val restoredFirst = state != null &&
            takeNewerSnapshot(client, engine, state.snapshot?.generation)
        if (restoredFirst) onRestoredFirst()

        val result = mailbox.runOnce(state)
        SharingLog.d(
            "$logPrefix: pulled ${result.pulled}, uploaded ${result.pushed}, " +
                "confirmed ${result.confirmed}",
        )
        trace.mailboxRound(result, roundBegan, generationBefore, restoredFirst)

        // The pull may advertise a newer snapshot; restore it in this same round.
        val restoredNow = takeNewerSnapshot(client, engine, result.snapshotGeneration)
        // Without a restore after the pull, no catch-up pull is made and the outcome reports only
        // the first round.
        if (!restoredNow) return Outcome(result, restoredFirst, restoredNow = false)

        // After a restore, pull once more to catch up with what came after it.
        val catchUpBegan = ClientTimeline.now()
        // Pulls again with no state argument, after the restore, to fetch entries newer than the
        // snapshot; its counts are logged and traced but the outcome still carries the first
        // round.
        val catchUp = mailbox.runOnce()
        SharingLog.d("$logPrefix: after the snapshot, pulled ${catchUp.pulled} more")
        trace.catchUpRound(catchUp, catchUpBegan)
        return Outcome(result, restoredFirst, restoredNow = true)
    }

    /** The slot of the previous round; a change of slot resets [restoredGeneration]. */
    private var lastSlot: String? = null

    private fun relayFor(
        slot: String,
        baseUrl: String,
        engine: SyncEngine,
    ): Pair<RelayClient, MailboxSync> {
        // Reuses the cached client and mailbox while the slot is unchanged; a new slot builds both
        // afresh, with the engine passed for that round.
        relay?.takeIf { it.slot == slot }?.let { return it.client to it.mailbox }
        val client: RelayClient = relayClientFor(slot, baseUrl)
        val mailbox = MailboxSync(
            engine = engine,
            relay = client,
            ackLedger = store.peerAckLedger(engine.lane),
            selfDeviceId = engine.deviceId,
            fetchMembershipLog = { store.membershipLog()?.serialise() },
            onEvictionHook = ::adoptPeerMembershipLog,
        )
        relay = Relay(slot, client, mailbox)
        return client to mailbox
    }

    /** Download and restore a snapshot when the relay advertises one this client does
     *  not yet hold. A failure leaves [restoredGeneration] as it was, so the next
     *  round tries again. */
    private suspend fun takeNewerSnapshot(
        client: RelayClient,
        engine: SyncEngine,
        advertised: Int?,
    ): Boolean {
        val generation = advertised ?: return false
        // Only a strictly newer generation is fetched; an equal or older one, or none advertised,
        // leaves the engine untouched.
        if (generation <= restoredGeneration) return false
        val keys = store.calendarKeys() ?: return false
        val calendarId = store.calendarId ?: return false
        trace.snapshotStarted(generation)

        val kept = runCatching {
            val restored = SnapshotTransfer(client, provider, keys, calendarId)
                .open(generation)
                ?: return@runCatching null
            restoreSnapshot(restored, engine)
            KeptSnapshot(generation, restored)
        }
            .onFailure { SharingLog.e("$logPrefix: could not restore the phone's snapshot", it) }
            .getOrNull()
        if (kept == null) {
            trace.snapshotFailed(generation)
            return false
        }
        trace.snapshotRestored(generation, kept.plaintext.size)
        // Kept before restoredGeneration moves, so compaction below reads this snapshot rather
        // than an older kept one.
        keeper?.keep(kept)
        // Set only after a successful restore; every failure path returns earlier, so the next
        // round retries the same generation.
        restoredGeneration = generation
        // Drop what the kept snapshot now covers.
        compactAgainstKeptSnapshot(engine)
        // Tell the views that the events changed.
        PartnerEventsWatch.changed()
        return true
    }

    // Compacts the engine against the kept snapshot's checkpoint; a failure is
    // logged and leaves the lanes as they were.
    private fun compactAgainstKeptSnapshot(engine: SyncEngine) {
        val kept = keeper?.kept() ?: return
        runCatching {
            val decoded = CoDeviceSnapshotCodec.decode(kept.plaintext)
            engine.compactAgainst(decoded.checkpoint)
        }.onFailure {
            SharingLog.e("$logPrefix: compaction failed; the lanes are as they were", it)
        }
    }

    /** Reconciles a membership log served through the relay with the stored one. */
    internal fun adoptPeerMembershipLog(serialised: ByteArray) {
        // An empty payload means no log was served and is ignored rather than parsed.
        if (serialised.isEmpty()) return
        val candidate = runCatching { MembershipLog.deserialise(serialised) }
            .onFailure { SharingLog.e("$logPrefix: the relay's membership log did not read", it) }
            .getOrNull()
            ?: return
        val outcome = store.reconcileMembershipLog(candidate)
        if (outcome.adopted) SharingLog.d("$logPrefix: adopted a membership log")
        // Exclusion is only logged here; isStillAMember reads the stored log to decide membership.
        if (outcome.excluded) {
            SharingLog.e("$logPrefix: this client was removed from the calendar")
        }
    }

    /** False once a verified membership log no longer counts this device; true when
     *  there is no log or it does not verify. */
    fun isStillAMember(): Boolean {
        val log = store.membershipLog() ?: return true
        // A log that does not verify is treated like no log, so this device counts as a member.
        val standing = log.verify(provider) as? MembershipVerification.Valid
            ?: return true
        // Membership is matched by this device's signing public key in hex form.
        return standing.activeMembers.contains(store.deviceKeys().identity.signingPublicKey.toHexString())
    }

    /** When a lock was requested, as recorded for this device, or null. */
    fun lockRequestedAtMillis(engine: SyncEngine): Long? =
        DeviceRecords.read(engine.state, engine.deviceId)?.lockRequestedAtMillis

    // Closes the HttpClient given to this class, which the default relay clients are built on.
    fun close() = http.close()
}
