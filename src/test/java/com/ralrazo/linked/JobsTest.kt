package com.ralrazo.linked

import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.PhoneStage
import com.ralrazo.sharing.sync.DeviceInfo
import com.ralrazo.sharing.sync.DeviceRecords
import com.ralrazo.sharing.sync.InviteRequest
import com.ralrazo.ui.screens.weblink.LinkFailure
import com.ralrazo.ui.screens.weblink.LinkUiState
import com.ralrazo.ui.screens.weblink.UnlockFailure
import com.ralrazo.ui.shell.CalendarArrival
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.pairing.ContextId
import org.layeredencryption.toHexString
import stubs.PhoneStandIn

class JobsTest {
    private val dir = createTempDirectory("linked").toFile()
    /**
     * Reading relay.url here starts the shared relay on first use and sets the relay.url system
     * property that the client reads to find it.
     */
    private val phone = PhoneStandIn(relay.url)
    private val http = HttpClient(Java)
    /**
     * The supervisor keeps one failed child from cancelling the other runtimes launched here;
     * tearDown cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun tearDown() {
        // Cancelling the scope stops the sync runtimes started through runtime(), so they do not
        // keep polling the relay after the test ends.
        scope.cancel()
        http.close()
        dir.deleteRecursively()
    }

    /**
     * Builds the sync runtime over the client's store and vault and starts it at once, so callers
     * only poll its state; the lock and unlink callbacks do nothing unless a test passes its own.
     */
    private fun runtime(client: Client, onLock: () -> Unit = {}, onUnlinked: () -> Unit = {}) = LinkedSyncRuntime(
        client.store, provider, scope, http, client.vault::laneStore, client.vault.snapshotKeeper(),
        describeSelf = { DeviceInfo("Test desktop") }, onLockRequested = onLock, onUnlinked = onUnlinked,
    ).also { it.start() }

    @Test
    fun `linking saves the pairing and creates the vault from the phone's unlock key`() = runBlocking<Unit> {
        val client = linkedClient(dir, phone)
        assertTrue(client.vault.exists && client.vault.isUnlocked)
        assertEquals(phone.lastLinked, client.vault.deviceId)
        assertEquals(relay.url, client.store.relayBaseUrl)
        // The first membership log entry is signed by the phone, so after linking the phone must
        // be the only other active member.
        val phoneKey = client.store.membershipLog()!!.entries.first().signerPublicKey.toHexString()
        assertEquals(setOf(phoneKey), client.store.otherActiveMembers())
    }

    @Test
    fun `a refused safety number, an unusable relay and an unused code fail the link`() = runBlocking<Unit> {
        val client = Client(dir)
        val ceremony = LinkCeremony(this, client.store, client.vault, provider)
        ceremony.start()
        // The phone side runs in runCatching because it is still waiting when the client declines,
        // and it is cancelled once the failure has been checked.
        val phoneSide = launch { runCatching { phone.link((ceremony.state as LinkUiState.Waiting).url) } }
        eventually { ceremony.state as? LinkUiState.ConfirmSafetyNumber }
        ceremony.onSafetyNumberChecked(false)
        assertEquals(LinkUiState.Failed(LinkFailure.Declined), eventually { ceremony.state as? LinkUiState.Failed })
        // A declined link must leave no vault and no calendar behind, so the client can try again
        // from a clean state.
        assertFalse(client.vault.exists)
        assertNull(client.store.calendarId)
        phoneSide.cancel()

        // An unusable relay address makes the next ceremony fail with RelayUnreachable; the
        // finally puts the real address back so later ceremonies still reach the test relay.
        System.setProperty("relay.url", "nowhere")
        try {
            LinkCeremony(this, client.store, client.vault, provider).apply { start() }.let {
                val failed = eventually { it.state as? LinkUiState.Failed }
                assertEquals(LinkUiState.Failed(LinkFailure.RelayUnreachable), failed)
            }
        } finally {
            System.setProperty("relay.url", relay.url)
        }
        // In virtual time the ten minutes for the phone to join pass at once.
        runTest {
            val unused = LinkCeremony(this, client.store, client.vault, provider).apply { start() }
            // The wait runs on Dispatchers.Default so its 50 ms delays take real time; in virtual
            // time the 400 tries would pass at once, before the ceremony had reported anything.
            val failed = withContext(Dispatchers.Default) { eventually { unused.state as? LinkUiState.Failed } }
            assertEquals(LinkUiState.Failed(LinkFailure.CodeExpired), failed)
        }
        // A ceremony whose scope ends while it waits for the phone stops without a failure.
        val owner = CoroutineScope(Dispatchers.Default)
        val abandoned = LinkCeremony(owner, client.store, client.vault, provider).apply { start() }
        delay(500)
        // cancelAndJoin waits until the ceremony's coroutines have finished, so the state read
        // next is final.
        owner.coroutineContext.job.cancelAndJoin()
        assertIs<LinkUiState.Waiting>(abandoned.state)
    }

    @Test
    fun `unlocking through the phone opens the vault, and a vault with no device id is refused`() = runBlocking<Unit> {
        val client = linkedClient(dir, phone)
        client.vault.lock()
        val unlock = UnlockCeremony(this, client.vault, provider) { relay.url }
        unlock.start()
        // Locking first makes the ceremony start in Locked, whose URL the phone answers with a
        // grant carrying the unlock key.
        phone.grant((unlock.state as LinkUiState.Locked).url)
        eventually { unlock.state.takeIf { it == LinkUiState.Unlocked } }
        assertTrue(client.vault.isUnlocked)
        assertNotNull(client.store.masterKey())
        // An unlock whose scope ends while it waits for the grant stops without a failure.
        val owner = CoroutineScope(Dispatchers.Default)
        val abandoned = UnlockCeremony(owner, client.vault, provider) { relay.url }.apply { start() }
        delay(500)
        owner.coroutineContext.job.cancelAndJoin()
        assertIs<LinkUiState.Locked>(abandoned.state)

        // A new client folder holds no vault and no device id, and the refusal is checked right
        // after start without waiting, so it is decided before any relay work.
        val fresh = UnlockCeremony(this, Client(File(dir, "fresh")).vault, provider) { relay.url }.apply { start() }
        assertEquals(LinkUiState.UnlockFailed(UnlockFailure.Refused), fresh.state)
    }

    @Test
    fun `the vault keeps what it is given under the unlock key alone`() {
        val client = Client(dir)
        // The secret and the preference are written before the vault exists; the checks below show
        // they end up under it.
        client.secrets.put("secret", byteArrayOf(7))
        client.preferences.set("preference", "kept")
        val unlockKey = provider.randomBytes(32)
        client.vault.create(unlockKey, "device-1")
        client.vault.laneStore("calendar").write("lanes")
        client.vault.notesBlob().write("notes")
        client.vault.lock()
        assertNull(client.secrets.get("secret"))
        assertNull(client.preferences.get("preference"))
        // A random key must not open the vault, and unlock reports that as false rather than
        // throwing.
        assertFalse(client.vault.unlock(provider.randomBytes(32)))

        // A second Client over the same folder shows that everything, the device id included, was
        // written to disk and can be read back with the unlock key alone.
        val later = Client(dir)
        assertTrue(later.vault.unlock(unlockKey))
        assertEquals(listOf<Any?>(7.toByte(), "kept", "lanes", "notes", "device-1"), listOf(
            later.secrets.get("secret")?.single(), later.preferences.get("preference"),
            later.vault.laneStore("calendar").read(), later.vault.notesBlob().read(), later.vault.deviceId,
        ))
        later.vault.forget()
        // forget removes the vault from disk, so even a new client over the folder finds none.
        assertFalse(Client(dir).vault.exists)
    }

    @Test
    fun `file storage maps any key to a file and back`() {
        val storage = FileStorage(dir)
        // The key holds a slash, a space and a non-ASCII letter, which must all survive the
        // mapping to a file name and back.
        storage.set("a/b c/ü.md", "x")
        storage.setChecked("plain", "y")
        // A stray .plain.tmp file beside the stored keys must not be listed by keys().
        File(dir, ".plain.tmp").writeText("left over")
        assertEquals("x", storage.get("a/b c/ü.md"))
        assertEquals(setOf("a/b c/ü.md", "plain"), storage.keys().toSet())
        storage.remove("plain")
        assertNull(storage.get("plain"))
    }

    @Test
    fun `calendar sync shows the phone's events, records this client and obeys a lock request`() = runBlocking<Unit> {
        val client = linkedClient(dir, phone)
        val eventId = phone.addEvent("2026-12-24", "Dinner", "family")
        phone.round()
        var locked = false
        val sync = runtime(client, onLock = { locked = true })
        // The phone's event reaches the local repository with a partner owner, which is what makes
        // it show as the phone's.
        val event = eventually { sync.local.getAllRawEvents().singleOrNull() }
        assertEquals(
            listOf<Any?>(eventId, "Dinner", "family", true),
            listOf(event.id, event.title, event.category, event.owner?.isPartner),
        )
        assertEquals(CalendarArrival.Here, sync.arrival.value)
        // The phone pulling anything shows the client has published its own entries, checked next
        // as the device record built from describeSelf.
        eventually { phone.round().pulled.takeIf { it > 0 } }
        val own = client.store.syncEngine(client.vault.laneStore(client.store.calendarId!!))!!
        assertEquals(DeviceInfo("Test desktop"), DeviceRecords.read(own.state, own.deviceId)?.info)

        phone.requestLock(client.vault.deviceId!!)
        phone.round()
        // The phone's lock request reaches the client only through a sync round, and the runtime
        // answers it by calling onLockRequested.
        assertTrue(eventually("the lock") { locked.takeIf { it } })

        // A calendar with nobody else in it has no phone to show: no round runs (the scope runs no polling).
        val alone = Client(File(dir, "alone")).store
        val log = MembershipLog.genesis(provider, alone.deviceKeys())
        val keys = provider.randomBytes(32)
        // The genesis log holds only this client's own keys, so the pairing has no other member.
        alone.savePairing(ContextId.forCalendar(provider, log), keys, log, "", "", keys)
        alone.setRelayBaseUrl(relay.url)
        // The scope's job is cancelled before start, so start can launch no background work and
        // syncOnce is checked on its own.
        val unstarted = LinkedSyncRuntime(alone, provider, CoroutineScope(Job().apply { cancel() }), http)
        unstarted.start()
        assertFalse(unstarted.syncOnce())
    }

    @Test
    fun `an unlink from the phone ends the sync`() = runBlocking<Unit> {
        val client = linkedClient(dir, phone)
        var unlinked = false
        // The runtime's return value is unused; the test only watches its onUnlinked callback.
        runtime(client, onUnlinked = { unlinked = true })
        phone.unlink(client.vault.deviceId!!)
        assertTrue(eventually("the unlink") { unlinked.takeIf { it } })
    }

    @Test
    fun `the phone's snapshots are restored, kept, and restored again on start`() = runBlocking<Unit> {
        val client = linkedClient(dir, phone)
        phone.addEvent("2026-01-01", "New year")
        phone.snapshot()
        val sync = runtime(client)
        eventually { sync.settled.value.takeIf { it } }
        // Generation 1 is the phone's first snapshot, now kept on this client.
        assertEquals(1, client.vault.snapshotKeeper().kept()?.generation)
        assertEquals(listOf("New year"), sync.local.getAllRawEvents().map { it.title })

        phone.addEvent("2026-02-02", "Later")
        phone.snapshot()
        // syncNow runs inside the wait so that each try pulls again until the second snapshot,
        // generation 2, is kept.
        eventually {
            sync.syncNow()
            client.vault.snapshotKeeper().kept()?.generation?.takeIf { it == 2 }
        }
        sync.stop()

        // With the relay address changed, the two events the new runtime shows must come from the
        // kept snapshot rather than from a fresh pull.
        client.store.setRelayBaseUrl("http://localhost:1")
        val offline = runtime(client)
        val restored = eventually { offline.local.getAllRawEvents().takeIf { it.size == 2 } }
        assertEquals(setOf("New year", "Later"), restored.map { it.title }.toSet())
    }

    @Test
    fun `an invitation is asked of the phone, answered and forgotten`() = runBlocking<Unit> {
        val client = linkedClient(dir, phone)
        val inviteId = phone.invite("2026-03-03", "Party")
        phone.round()
        val sync = runtime(client)
        // LinkedInvites.link is filled by the running sync, so the test waits for it and the
        // phone's one invitation to appear.
        val invite = eventually { LinkedInvites.link?.invites()?.singleOrNull() }
        assertEquals(inviteId to "Party", invite.id to invite.title)
        val link = LinkedInvites.link!!
        link.ask(InviteRequest("request-1", inviteId, accept = true, at = nowMillis()))
        // Each try runs a phone round so the phone collects and answers the request, until the
        // client marks it DONE.
        eventually("the answer") {
            phone.round()
            delay(200)
            link.requests().singleOrNull()?.takeIf { it.stage == PhoneStage.DONE }
        }
        eventually { sync.local.getAllRawEvents().singleOrNull { it.id == inviteId } }
        // Once answered, the invitation leaves the invite list and its event joins the local
        // calendar, while the request stays listed until forget is called.
        assertTrue(link.invites().isEmpty())
        link.forget("request-1")
        assertTrue(link.requests().isEmpty())
    }

    @Test
    fun `headless notes go from the phone to files and back, until the phone locks`() = runBlocking<Unit> {
        val client = linkedClient(dir, phone)
        val eventId = phone.addEvent("2026-04-04", "Trip")
        phone.note(eventId, "Pack boots")
        phone.round()
        val folder = File(dir, "notes")
        // The notes sync opens with a copy of the vault's root key and writes each event's note to
        // a file named after the event id.
        val notes = HeadlessNotesSync.open(
            provider, client.storage, client.vault.rootKeyCopy()!!, http, null, folder.path, nowMillis(),
        )!!
        notes.start()
        assertIs<HeadlessNotesSync.Outcome.Synced>(notes.syncOnce(checkAll = true))
        assertEquals("Pack boots", File(folder, "$eventId.md").readText())

        // Editing the file is a local change: the next checkAll pass publishes it and the phone's
        // round takes it in.
        File(folder, "$eventId.md").writeText("Pack boots and a map")
        notes.syncOnce(checkAll = true)
        phone.round()
        assertEquals("Pack boots and a map", phone.noteText(eventId))

        phone.requestLock(client.vault.deviceId!!)
        phone.round()
        // After the lock request and then the unlink, syncOnce reports each as its own outcome
        // instead of syncing.
        assertEquals(HeadlessNotesSync.Outcome.LockRequested, notes.syncOnce(checkAll = false))
        phone.unlink(client.vault.deviceId!!)
        assertEquals(HeadlessNotesSync.Outcome.Unlinked, notes.syncOnce(checkAll = false))
    }

    @Test
    fun `idle lock waits out the timeout, deferred by activity`() = runBlocking<Unit> {
        val started = TimeSource.Monotonic.markNow()
        // The activity at 150 ms restarts the 300 ms idle wait, so awaitIdle cannot return before
        // about 150 + 300 = 450 ms.
        launch { delay(150); IdleLock.noteActivity() }
        IdleLock.awaitIdle(300.milliseconds, 20.milliseconds)
        assertTrue(started.elapsedNow() >= 450.milliseconds)
    }

    @Test
    fun `the timeline logs each step with its offsets and traces it`() {
        val captured = ByteArrayOutputStream()
        val standardError = System.err
        // Standard error is captured with auto-flush and put back in the finally, so a failing
        // step cannot leave it redirected.
        System.setErr(PrintStream(captured, true))
        try {
            ClientTimeline.linkCompleted("linked", "Link")
            val started = ClientTimeline.now()
            Thread.sleep(500)
            ClientTimeline.step("sync_round", "Round 1", started = started)
        } finally {
            System.setErr(standardError)
        }
        // The link offset is taken at started, set just after the link, so it stays under 500 ms
        // even though the step is logged after a 500 ms sleep; an offset taken at logging time
        // would be at least 500.
        val sinceLink = Regex("page\\+\\d+ ms link\\+(\\d+) ms: Round 1").find(captured.toString())!!.groupValues[1]
        assertTrue(sinceLink.toInt() < 500)
    }
}
