// Stand-in for the user's phone (a device): the other end of linking, unlocking, events,
// invitations, notes, snapshots, lock and unlink, built on the project's own classes over an
// in-memory store. Its main reads typed commands and runs a mailbox round every 2 s.
package stubs

import com.ralrazo.securestorage.SwappableSecretStore
import com.ralrazo.sharing.relay.HttpRelayClient
import com.ralrazo.sharing.relay.LinkRendezvous
import com.ralrazo.sharing.relay.MailboxRound
import com.ralrazo.sharing.relay.MailboxSync
import com.ralrazo.sharing.relay.RelayFrameChannel
import com.ralrazo.sharing.relay.RelaySlot
import com.ralrazo.sharing.relay.platformHandshakeIntermediary
import com.ralrazo.sharing.snapshot.CoDeviceSnapshot
import com.ralrazo.sharing.snapshot.CoDeviceSnapshotCodec
import com.ralrazo.sharing.snapshot.SnapshotTransfer
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.SwappableSharingPreferences
import com.ralrazo.sharing.sync.DeviceIds
import com.ralrazo.sharing.sync.DeviceRecords
import com.ralrazo.sharing.sync.InMemoryLaneStore
import com.ralrazo.sharing.webunlock.UnlockRequest
import com.ralrazo.sharing.webunlock.WebUnlock
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.pairing.ContextId
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.pairing.PairingFerry
import org.layeredencryption.platformCryptoProvider
import org.layeredencryption.toHexString

class PhoneStandIn(private val relayUrl: String) {
    private val provider = platformCryptoProvider()
    private val http = HttpClient(Java)
    private val store = SharedCalendarStore(provider, SwappableSecretStore(), SwappableSharingPreferences())
    private val keys = store.deviceKeys()
    private val masterKey = provider.randomBytes(32)
    private val calendarKeys = provider.randomBytes(32)

    /** The unlock key handed to each linked device, by device id. */
    private val unlockKeys = linkedMapOf<String, ByteArray>()
    private var generation = 0

    /** Held by each command and round of [main], and by a link once its ceremony is over. */
    private val busy = Mutex()

    init {
        val log = MembershipLog.genesis(provider, keys)
        store.savePairing(
            ContextId.forCalendar(provider, log), masterKey, log,
            keys.identity.signingPublicKey.toHexString(), "Phone", calendarKeys,
        )
    }

    private val calendarId = store.calendarId!!
    private val engine = store.syncEngine(InMemoryLaneStore(calendarId))!!
    private val relay = HttpRelayClient(http, relayUrl, RelaySlot.idFor(provider, masterKey))
    private val mailbox = MailboxSync(
        engine, relay, store.peerAckLedger(engine.lane), engine.deviceId, { store.membershipLog()?.serialise() }, {},
    )

    /** The device linked last. */
    val lastLinked: String? get() = unlockKeys.keys.lastOrNull()

    /** Plays the initiator at the link URL's rendezvous, then leaves the new device its unlock key. */
    suspend fun link(linkUrl: String, confirm: suspend (digits: String) -> Boolean = { true }) {
        val code = PairingCode(linkUrl.substringAfter('#'))
        val rendezvous = LinkRendezvous.forCode(provider, code.canonical) ?: error("Not a link URL: $linkUrl")
        val intermediary = platformHandshakeIntermediary(relayUrl, rendezvous) ?: error("Not a relay URL: $relayUrl")
        try {
            val channel = RelayFrameChannel(
                provider, intermediary, rendezvous, code.canonical, RelayFrameChannel.Role.INITIATOR, 10.minutes,
            )
            val log = PairingFerry.runInitiator(
                channel, provider, keys, code, store.membershipLog()!!, masterKey, calendarKeys, confirm,
            )
            val unlockKey = provider.randomBytes(32)
            busy.withLock {
                publish(log)
                unlockKeys[DeviceIds.fromPublicKey(log.entries.last().deviceIdentity.signingPublicKey)] = unlockKey
            }
            intermediary.put("unlock-key", WebUnlock.sealForLink(provider, masterKey, rendezvous, unlockKey))
        } finally {
            intermediary.close()
        }
    }

    /** Adds an event; returns its id. */
    fun addEvent(date: String, title: String, category: String? = null): String =
        newId().also { writeEvent(it, date, title, category) }

    private fun writeEvent(id: String, date: String, title: String, category: String? = null) =
        engine.edit(
            "event/$id",
            mapOf("title" to title, "date" to date, "owner" to engine.deviceId) +
                listOfNotNull(category?.let { "category" to it }),
        )

    /** An invitation that came to the phone; returns its id. */
    fun invite(date: String, title: String, from: String = "a friend"): String = newId().also {
        engine.edit("invite/$it", mapOf("title" to title, "date" to date, "from" to from))
    }

    fun note(eventId: String, text: String) = engine.edit("note/$eventId", mapOf("text" to text))

    fun noteText(eventId: String): String? = engine.state.record("note/$eventId")?.get("text")

    /** Answers the open invitation requests, then a mailbox round. */
    suspend fun round(): MailboxRound {
        for ((id, request) in engine.state.recordsUnder("request/")) {
            if (request["answeredAt"] != null || request["forgotten"] != null) continue
            val inviteId = request.getValue("invite")
            val accept = request["accept"].toBoolean()
            engine.edit("invite/$inviteId", mapOf("answer" to if (accept) "accepted" else "declined"))
            if (accept) engine.state.record("invite/$inviteId")?.let {
                writeEvent(inviteId, it.getValue("date"), it.getValue("title"))
            }
            engine.edit("request/$id", mapOf("answeredAt" to "${now()}"))
        }
        return mailbox.runOnce()
    }

    /** Uploads the next snapshot generation. */
    suspend fun snapshot() {
        generation++
        SnapshotTransfer(relay, provider, calendarKeys, calendarId)
            .put(generation, CoDeviceSnapshotCodec.encode(CoDeviceSnapshot(engine.checkpoint())))
    }

    /** Answers the unlock request behind [unlockUrl] with the device's unlock key. */
    suspend fun grant(unlockUrl: String) {
        val fields = unlockUrl.substringAfter('#').split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val session = fields.getValue("session")
        val intermediary = platformHandshakeIntermediary(relayUrl, WebUnlock.sessionRendezvous(provider, session))!!
        try {
            val request = UnlockRequest.decode(
                intermediary.await("unlock-request", 30.seconds) ?: error("No unlock request came"),
            )
            check(request.sessionId == session && request.deviceId == fields["device"]) {
                "The request is not this link's"
            }
            check(WebUnlock.commitment(provider, request.publicKey) == fields["commitment"]) {
                "The request's key is not the one committed to"
            }
            val unlockKey = unlockKeys[request.deviceId] ?: error("That device is not linked")
            intermediary.put("grant", WebUnlock.sealGrant(provider, request.publicKey, session, unlockKey))
        } finally {
            intermediary.close()
        }
    }

    fun requestLock(deviceId: String) =
        engine.edit(DeviceRecords.recordId(deviceId), DeviceRecords.lockRequestFields(now()))

    /** Removes the device from the membership log and publishes the log. */
    suspend fun unlink(deviceId: String) {
        val log = store.membershipLog()!!
        val member = log.entries
            .first { DeviceIds.fromPublicKey(it.deviceIdentity.signingPublicKey) == deviceId }.deviceIdentity
        publish(log.remove(provider, keys, member))
        unlockKeys.remove(deviceId)
    }

    private suspend fun publish(log: MembershipLog) {
        store.reconcileMembershipLog(log)
        relay.put("log", log.serialise())
    }

    private fun newId() = provider.randomBytes(6).toHexString()

    private fun now() = Clock.System.now().toEpochMilliseconds()

    companion object {
        /** Runs the phone against the relay at the URL given, reading commands from standard input. */
        @JvmStatic
        fun main(args: Array<String>) = runBlocking {
            val phone = PhoneStandIn(args.firstOrNull() ?: "http://localhost:8787")
            println(
                "Phone: link <url> | event <date> <title> [category] | invite <date> <title> | " +
                    "note <eventId> <text> | snapshot | grant <url> | lock | unlink",
            )
            launch {
                while (true) {
                    delay(2.seconds)
                    phone.busy.withLock {
                        runCatching { phone.round() }.onFailure { println("Round failed: ${it.message}") }
                    }
                }
            }
            while (true) {
                val line = withContext(Dispatchers.IO) { readlnOrNull() } ?: break
                val words = Regex("\"[^\"]*\"|\\S+").findAll(line).map { it.value.trim('"') }.toList()
                phone.busy.withLock {
                    runCatching {
                        when (words.firstOrNull()) {
                            // The ceremony waits outside the lock, so the phone stays usable.
                            "link" -> launch {
                                runCatching { phone.link(words[1]) { println("Safety number: $it"); true } }
                                    .onSuccess { println("Linked ${phone.lastLinked}") }
                                    .onFailure { println("Failed: ${it.message}") }
                            }
                            "event" -> println("Event ${phone.addEvent(words[1], words[2], words.getOrNull(3))}")
                            "invite" -> println("Invitation ${phone.invite(words[1], words[2])}")
                            "note" -> phone.note(words[1], words.drop(2).joinToString(" "))
                            "snapshot" -> phone.snapshot()
                            "grant" -> phone.grant(words[1]).also { println("Granted") }
                            "lock" -> phone.requestLock(phone.lastLinked!!)
                            "unlink" -> phone.unlink(phone.lastLinked!!)
                            null -> Unit
                            else -> println("Unknown command")
                        }
                    }.onFailure { println("Failed: ${it.message}") }
                }
            }
            System.exit(0)
        }
    }
}
