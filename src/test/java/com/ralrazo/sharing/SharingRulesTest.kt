/*
 * Tests the sharing rules one piece at a time, mostly with in-memory sync engines that share one
 * key and trade entries directly through deliver rather than through a relay. The rules covered
 * are sealed storage under a root key, per-field last-writer merging, checkpoints and compaction,
 * note conflict handling, relay mailboxes and frame channels, membership log adoption, invitation
 * request stages and how partner events are mirrored locally. Only the mailbox and frame channel
 * tests start their own relay server, and each stops it in a finally.
 */
package com.ralrazo.sharing

import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.NoteSync
import com.ralrazo.notes.NoteSyncSummary
import com.ralrazo.notes.NotesBlob
import com.ralrazo.notes.NotesLocation
import com.ralrazo.securestorage.SwappableSecretStore
import com.ralrazo.sharing.relay.HandshakeIntermediary
import com.ralrazo.sharing.relay.HttpRelayClient
import com.ralrazo.sharing.relay.MailboxSync
import com.ralrazo.sharing.relay.RelayChannelTimeout
import com.ralrazo.sharing.relay.RelayCodeRejected
import com.ralrazo.sharing.relay.RelayFrameChannel
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.SwappableSharingPreferences
import com.ralrazo.sharing.storage.sealed.KeyValueStorage
import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.sync.InMemoryLaneStore
import com.ralrazo.sharing.sync.InviteRequest
import com.ralrazo.sharing.sync.SharedCalendarRepository
import com.ralrazo.sharing.sync.SyncEngine
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import javax.crypto.AEADBadTagException
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.pairing.ContextId
import org.layeredencryption.platformCryptoProvider
import org.layeredencryption.toHexString
import stubs.RelayServer

class SharingRulesTest {
    /**
     * Each test gets a new instance, so these keys are new for every test and shared by all of
     * that test's engines.
     */
    private val provider = platformCryptoProvider()
    private val keys = provider.randomBytes(32)

    /**
     * Each engine gets its own in-memory lane store but the same keys by default, so engines can
     * open each other's entries; passing other keys makes a stranger.
     */
    private fun engine(id: String, keys: ByteArray = this.keys) =
        SyncEngine(provider, id, keys, InMemoryLaneStore("calendar"))

    /** Hands [from]'s own entries to [to], as a mailbox round would. */
    private fun deliver(from: SyncEngine, to: SyncEngine) =
        from.sealedOwnAfter(0).forEach { (seq, sealed) -> to.ingest(from.lane, seq, sealed) }

    @Test
    fun `a sealed store opens only under its root key`() {
        val storage = object : KeyValueStorage {
            val values = mutableMapOf<String, String>()
            override fun get(key: String) = values[key]
            override fun set(key: String, value: String) { values[key] = value }
            override fun remove(key: String) { values.remove(key) }
        }
        val root = provider.randomBytes(32)
        SealedStore(provider, root, storage, "space").put("a", byteArrayOf(1))
        assertFailsWith<AEADBadTagException> {
            SealedStore(provider, provider.randomBytes(32), storage, "space").get("a")
        }
    }

    @Test
    fun `engines converge field by field on the last writer, and refuse entries under other keys`() {
        val phone = engine("phone")
        val desk = engine("desk")
        phone.edit("event/1", mapOf("title" to "Old", "date" to "2026-01-01"))
        // The 5 ms pause makes the desk's edit strictly later, so it wins the title.
        Thread.sleep(5)
        desk.edit("event/1", mapOf("title" to "New"))
        deliver(phone, desk)
        deliver(desk, phone)
        for (engine in listOf(phone, desk)) {
            // Merging is per field: the desk's later title wins while the phone's date, which the
            // desk never wrote, survives on both sides.
            assertEquals(mapOf("title" to "New", "date" to "2026-01-01"), engine.state.record("event/1"))
        }
        // An engine under other keys cannot open the phone's entries, and ingest throws instead of
        // skipping them.
        assertFailsWith<AEADBadTagException> { deliver(phone, engine("stranger", provider.randomBytes(32))) }
    }

    @Test
    fun `a seed replays the entries past it, and compaction drops only what it covers`() {
        val phone = engine("phone")
        val desk = engine("desk")
        phone.edit("event/1", mapOf("title" to "One"))
        deliver(phone, desk)
        // The checkpoint covers only event/1; the two edits after it are the entries a seed has to
        // replay.
        val checkpoint = desk.checkpoint()
        desk.edit("event/2", mapOf("title" to "Two"))
        phone.edit("event/3", mapOf("title" to "Three"))
        deliver(phone, desk)
        desk.seed(checkpoint)
        assertEquals(setOf("event/1", "event/2", "event/3"), desk.state.recordsUnder("").keys)
        // The cursor for the phone's lane is 2, one for each of the phone's two edits.
        assertEquals(2, desk.cursor("phone"))
        // Compaction drops entries the checkpoint covers, so seeding from an empty checkpoint then
        // restores only event/2 and event/3, and event/1 is gone.
        desk.compactAgainst(checkpoint)
        desk.seed(engine("fresh").checkpoint())
        assertEquals(setOf("event/2", "event/3"), desk.state.recordsUnder("").keys)
    }

    @Test
    fun `notes take the one side that changed, merge equal edits and keep both of different ones`() {
        val phone = engine("phone")
        val desk = engine("desk")
        val folder = NotesLocation(createTempDirectory("notes").toFile())
        val blob = object : NotesBlob {
            var text: String? = null
            override fun read() = text
            override fun write(text: String) { this.text = text }
        }
        val events = (1..3).map { EventSeries("$it", "Event $it", LocalDate(2026, 1, it), null, null) }
        val notes = NoteSync(provider, { events }, folder, blob)
        events.forEach { phone.edit("note/${it.id}", mapOf("text" to "base")) }
        deliver(phone, desk)
        // The three base notes are new to the folder, so applying incoming entries writes three
        // files.
        assertEquals(NoteSyncSummary(written = 3), notes.applyIncoming(desk))

        // Note 1 changes only in the folder, note 2 changes to the same text on both sides, and
        // note 3 changes to different text on each side.
        folder.write("1", "mine")
        folder.write("2", "same")
        phone.edit("note/2", mapOf("text" to "same"))
        folder.write("3", "mine")
        phone.edit("note/3", mapOf("text" to "theirs"))
        deliver(phone, desk)
        // The three cases give one each: note 1 is published, note 2 is merged as one equal edit,
        // and note 3 is a conflict.
        assertEquals(NoteSyncSummary(published = 1, merged = 1, conflicts = 1), notes.checkAll(desk))
        assertEquals("mine", desk.state.record("note/1")?.get("text"))
        // For the conflict the file keeps both texts rather than picking one.
        assertTrue(folder.read("3")!!.contains("mine") && folder.read("3")!!.contains("theirs"))
    }

    @Test
    fun `two devices exchange lanes through the relay and confirm them`() = runBlocking<Unit> {
        val relay = RelayServer().start()
        val http = HttpClient(Java)
        try {
            val phone = engine("phone")
            val desk = engine("desk")
            // Both mailboxes use the same relay slot, and each has its own acknowledgment ledger
            // from a new shared calendar store.
            fun mailbox(engine: SyncEngine) = MailboxSync(
                engine, HttpRelayClient(http, relay.url, "slot"),
                SharedCalendarStore(provider, SwappableSecretStore(), SwappableSharingPreferences())
                    .peerAckLedger(engine.lane),
                engine.deviceId, { null }, {},
            )
            val phoneBox = mailbox(phone)
            val deskBox = mailbox(desk)
            phone.edit("event/1", mapOf("title" to "One"))
            // The phone pushes its one entry and the desk pulls it in the next run.
            assertEquals(1, phoneBox.runOnce().pushed)
            assertEquals(1, deskBox.runOnce().pulled)
            assertEquals("One", desk.state.record("event/1")?.get("title"))
            // Only the phone's following run sees the desk's acknowledgment, so confirmation comes
            // one round after delivery.
            val confirmed = phoneBox.runOnce()
            assertEquals(1, confirmed.confirmed)
            assertTrue(confirmed.allConfirmed)
        } finally {
            http.close()
            relay.stop()
        }
    }

    @Test
    fun `the frame channel refuses another code and reports a wait that runs out`() = runBlocking<Unit> {
        val relay = RelayServer().start()
        val http = HttpClient(Java)
        try {
            val intermediary = HandshakeIntermediary(HttpRelayClient(http, relay.url, "rendezvous"))
            fun channel(code: String, role: RelayFrameChannel.Role, lifetime: Duration = 1.minutes) =
                RelayFrameChannel(provider, intermediary, "rendezvous", code, role, lifetime)
            // The initiator sends first; a joiner with another code must be told the code is wrong
            // rather than left waiting.
            channel("1111-2222-3333", RelayFrameChannel.Role.INITIATOR).send(byteArrayOf(1))
            assertFailsWith<RelayCodeRejected> { channel("4444-5555-6666", RelayFrameChannel.Role.JOINER).receive() }
            // A 300 ms lifetime makes the initiator's wait run out, since no joiner with its code
            // ever answers.
            val timeout = assertFailsWith<RelayChannelTimeout> {
                channel("1111-2222-3333", RelayFrameChannel.Role.INITIATOR, 300.milliseconds).receive()
            }
            // midCeremony is false because no exchange under this code got started before the wait
            // ran out.
            assertFalse(timeout.midCeremony)
        } finally {
            http.close()
            relay.stop()
        }
    }

    @Test
    fun `a stored membership log gives way only to a valid log that extends it`() {
        val store = SharedCalendarStore(provider, SwappableSecretStore(), SwappableSharingPreferences())
        val owner = store.deviceKeys()
        val genesis = MembershipLog.genesis(provider, owner)
        store.savePairing(ContextId.forCalendar(provider, genesis), keys, genesis, "peer", "Peer", keys)
        val other = DeviceKeys.generate(provider)
        // The foreign log starts from another genesis, so it does not extend the stored log even
        // though it names the owner.
        val foreign = MembershipLog.genesis(provider, other).add(provider, other, owner.identity)
        assertFalse(store.reconcileMembershipLog(foreign).adopted)
        // The forged log extends the stored genesis but its entry is signed by the newcomer rather
        // than by a member, so it is refused.
        val forged = genesis.add(provider, other, other.identity)
        assertFalse(store.reconcileMembershipLog(forged).adopted)
        // Only the owner adding the newcomer both extends the stored log and is validly signed, so
        // it alone is adopted.
        val grown = genesis.add(provider, owner, other.identity)
        assertTrue(store.reconcileMembershipLog(grown).adopted)
        assertEquals(setOf(other.identity.signingPublicKey.toHexString()), store.otherActiveMembers())
    }

    @Test
    fun `a request moves from queued through sent and with the phone to done`() {
        val request = InviteRequest("r", "i", accept = true, at = 100)
        // Every stage is computed with the request made at 100 and sent at 150; now defaults to
        // 200 unless a case gives another.
        fun stage(delivery: Delivery, answered: Long? = null, now: Long = 200) =
            phoneStage(PendingRequest(request, answered), delivery, now, sent = 150).stage
        assertEquals(PhoneStage.QUEUED, stage(Delivery()))
        assertEquals(PhoneStage.SENT, stage(Delivery(sentThrough = 100)))
        // Three minutes after sending with the request still not collected, the stage reads
        // UNCOLLECTED.
        assertEquals(PhoneStage.UNCOLLECTED, stage(Delivery(sentThrough = 100), now = 150 + 3 * 60_000))
        assertEquals(PhoneStage.WITH_PHONE, stage(Delivery(sentThrough = 100, collectedThrough = 100)))
        // An answer gives DONE even when the delivery records nothing sent or collected.
        assertEquals(PhoneStage.DONE, stage(Delivery(), answered = 300))
    }

    @Test
    fun `the repository mirrors the partner's events and asks each invitation once`() {
        val phone = engine("phone")
        val desk = engine("desk")
        val local = InMemoryEventRepository()
        val partner = EventOwner("phone", "Phone", isPartner = true)
        val repository = SharedCalendarRepository(local, { desk }, { partner }, {}, null)
        phone.edit("event/1", mapOf("title" to "One", "date" to "2026-01-01"))
        phone.edit("invite/9", mapOf("title" to "Party", "date" to "2026-02-02", "from" to "Ann"))
        deliver(phone, desk)
        // Only event/1 is written; the invitation entry is not saved as a local event.
        assertEquals(1, repository.ingestPartnerEvents().written)
        // A second pass with nothing new changes nothing.
        assertTrue(repository.ingestPartnerEvents().isNoOp)
        local.save(EventSeries("gone", "Gone", LocalDate(2026, 1, 2), null, partner))
        // A partner-owned local event that the engine does not hold is removed as a leftover.
        assertEquals(1, repository.ingestPartnerEvents().removed)
        assertEquals(listOf("1"), local.getAllRawEvents().map { it.id })

        // The phone is asked only about known invitations, and only once for each: the second
        // request for invitation 9 is refused even with the other answer.
        assertFalse(repository.askPhone(InviteRequest("a", "unknown", accept = true, at = 1)))
        assertTrue(repository.askPhone(InviteRequest("b", "9", accept = true, at = 1)))
        assertFalse(repository.askPhone(InviteRequest("c", "9", accept = false, at = 2)))
    }
}
