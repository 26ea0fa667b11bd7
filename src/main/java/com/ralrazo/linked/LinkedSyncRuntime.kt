package com.ralrazo.linked

import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.EventRepository
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.NoteSync
import com.ralrazo.notes.NotesWatch
import com.ralrazo.sharing.Delivery
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.LinkedReceived
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.PhoneStage
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.phoneStage
import com.ralrazo.sharing.relay.MailboxRound
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.snapshot.SnapshotExchange
import com.ralrazo.sharing.snapshot.SnapshotKeeper
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.DeviceIds
import com.ralrazo.sharing.sync.DeviceInfo
import com.ralrazo.sharing.sync.DeviceRecords
import com.ralrazo.sharing.sync.EventDump
import com.ralrazo.sharing.sync.InMemoryLaneStore
import com.ralrazo.sharing.sync.InviteRequest
import com.ralrazo.sharing.sync.LaneStore
import com.ralrazo.sharing.sync.PartnerEventsWatch
import com.ralrazo.sharing.sync.SharedCalendarRepository
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.SyncedCategoryDates
import com.ralrazo.ui.shell.CalendarArrival
import io.ktor.client.HttpClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHexString
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * The web client's sync, repository and calendar, wired together: a poller
 * that turns retrieval rounds into calendar updates, with the phone named as
 * the partner whose events the calendar shows.
 *
 * @param store the opened browser store the calendar is paired to.
 * @param provider crypto provider for retrieval responses.
 * @param scope the client app's lifetime scope; everything here dies with it.
 */
class LinkedSyncRuntime(
    private val store: SharedCalendarStore,
    private val provider: CryptoProvider,
    private val scope: CoroutineScope,
    private val http: HttpClient,
    private val laneStoreOf: (String) -> LaneStore = { InMemoryLaneStore(it) },
    private val keeper: SnapshotKeeper? = null,
    /** Describes this browser for its device record on the phone. */
    private val describeSelf: () -> DeviceInfo? = { null },
    /** Called when the phone asks this browser to lock. */
    private val onLockRequested: () -> Unit = {},
    /** Called when the phone has unlinked this browser. */
    private val onUnlinked: () -> Unit = {},
    /** Only the visible browser tab marks this browser as present on the phone. */
    private val isInView: () -> Boolean = { true },
    /**
     * Wire "the tab just became visible again" to the callback; return the
     * unwiring.
     */
    private val listenForReturn: ((() -> Unit) -> (() -> Unit)) = { {} },
    /** Builds the note sync over the calendar's events. */
    notes: ((() -> List<EventSeries>) -> NoteSync)? = null,
    /** Run with the calendar and today's date whenever the notes are checked. */
    private val notesWindow: (suspend (EventRepository, LocalDate) -> Unit)? = null,
) {
    /** The displayed copy, and the in-memory base it layers the partner's events on. */
    val local = InMemoryEventRepository().apply { setSetupCompleted(true) }

    // The engine is null until start() succeeds, and rounds do nothing until then.
    private var engine: SyncEngine? = null
    private var partner: EventOwner? = null

    val repository: SharedCalendarRepository = SharedCalendarRepository(
        local = local,
        engine = { engine },
        partner = { partner },
        onLocalChange = { promptSync() },
        notes = notes?.invoke { local.getAllRawEvents() },
    )

    // Null means the notes have not been checked yet, so the first round checks them.
    private var notesCheckedAt: TimeSource.Monotonic.ValueTimeMark? = null
    private var notesWatching: Job? = null

    private val categoryDates = SyncedCategoryDates { local.getAllRawEvents() }

    private var polling: Job? = null

    // The gate above the calendar: it turns true once the phone has been heard
    // from or the fast polling has given up waiting.
    private val settledNow = MutableStateFlow(false)
    val settled: StateFlow<Boolean> get() = settledNow

    private val arrivalNow = MutableStateFlow<CalendarArrival>(CalendarArrival.Waiting)
    val arrival: StateFlow<CalendarArrival> get() = arrivalNow

    /** The snapshot generation the mailbox has restored so far. */
    private val restoredGeneration: Int get() = mailbox.restoredGeneration

    private fun noteArrival() {
        // Arrival moves to Here once a snapshot generation is restored or any event is present.
        // Nothing here moves it back to Waiting.
        if (restoredGeneration > 0 || local.getAllRawEvents().isNotEmpty()) arrivalNow.value = CalendarArrival.Here
    }

    /**
     * Builds the engine and the phone identity, then starts polling.
     *
     * A browser not yet paired to the phone is not an error: nothing starts.
     */
    fun start() {
        val calendarId = store.calendarId
        if (calendarId == null) {
            SharingLog.e("Web sync: not paired, nothing to start")
            return
        }

        engine = store.syncEngine(laneStoreOf(calendarId))
        partner = resolvePartner()
        if (engine == null || partner == null) {
            engine = null
            SharingLog.e("Web sync: paired but the keys or the membership log are unusable")
            return
        }

        // Dates that depend on categories are projected from the synced state.
        CoreRuleOccurrenceExpander.categoryDateProvider = categoryDates

        // Start serving the phone's invitations once sync can run.
        LinkedInvites.link = PhoneInvites()

        // Invitations this browser received are answered through the linked repository.
        LinkedReceived.link = LinkedReceived.Link(
            repository,
            provider,
            http,
            { store.relayBaseUrl ?: SyncServerChoice.defaultRelayUrl() },
            ::nowMillis,
        )

        listenForTabReturning()

        notesWatching = scope.launch {
            NotesWatch.checks.collect {
                repository.checkNotes()
            }
        }

        val eventsAtOpen = local.getAllRawEvents().size
        ClientTimeline.step("calendar_opened", "Calendar opened with $eventsAtOpen event(s)", detail = "$eventsAtOpen events")

        polling = scope.launch {
            // Show what this device already keeps before the first fetch.
            restoreKeptSnapshot()
            // Fast until we hear the phone or the limit passes, whichever is
            // first.
            var fastUntil = TimeSource.Monotonic.markNow() + WAITING_POLL_LIMIT
            var fast = true
            while (isActive) {
                syncOnce()
                // This settling happens once: after it, fast stays false and the gate stays true
                // for the rest of the session.
                if (fast && (restoredGeneration > 0 || fastUntil.hasPassedNow())) {
                    fast = false
                    settledNow.value = true
                    // Quiet replaces only Waiting, so an arrival already marked Here is never
                    // downgraded.
                    if (arrivalNow.value == CalendarArrival.Waiting) arrivalNow.value = CalendarArrival.Quiet
                    if (restoredGeneration > 0) {
                        SharingLog.d("Web sync: the phone's data is here; polling every $SETTLED_POLL")
                    } else {
                        SharingLog.w(
                            "Web sync: nothing from the phone after " +
                                "$WAITING_POLL_LIMIT; polling every $SETTLED_POLL",
                        )
                    }
                }
                // While the phone has a request in front of it, poll often: the
                // answer should be visible within seconds of it appearing.
                val nextIn = when {
                    // A request in front of the phone takes precedence over both other cadences,
                    // even while still fast-polling.
                    phoneIsBusy() -> BUSY_POLL
                    fast -> WAITING_POLL
                    else -> SETTLED_POLL
                }
                delay(nextIn)
            }
        }
    }

    /** Stops polling and drops the invitation links. */
    fun stop() {
        // ended is set first so a round already past its checks stops at the next check instead of
        // starting another.
        ended = true // stop polling, not just refuse to obey
        LinkedInvites.link = null
        LinkedReceived.link = null
        stopListening()
        polling?.cancel()
        prompting?.cancel()
        notesWatching?.cancel()
        // Only stop() closes the mailbox; end() leaves it open.
        mailbox.close()
    }

    // Set by stop() and end(): no further round starts once it is set.
    private var ended = false
    private var roundInFlight = false
    private var stopListening: () -> Unit = {}

    private val mailbox = LinkedMailbox(
        store,
        provider,
        http,
        keeper,
        { plaintext, engine -> SnapshotExchange.restore(plaintext, engine, local, categoryDates) },
        Timeline(),
    )

    /**
     * Runs one retrieval round. Returns whether the mailbox answered certainly;
     * false when no round ran or it failed.
     */
    suspend fun syncOnce(): Boolean {
        // A second trigger while a round runs is dropped and reports false rather than queuing, so
        // at most one round touches the engine and the calendar at a time.
        if (ended || roundInFlight) return false
        roundInFlight = true
        // The round's own flag must fall on every exit, including cancellation,
        // or one cancelled round locks syncing out for the rest of the session.
        return try {
            runRound()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the cancelled job really stops; the finally below still
            // clears the in-flight flag.
            throw cancelled
        } catch (error: Throwable) {
            SharingLog.e("Web sync: round failed", error)
            // Only failedAt changes here; sentThrough and collectedThrough keep what the last
            // successful round set.
            delivery = delivery.copy(failedAt = Clock.System.now().toEpochMilliseconds())
            false
        } finally {
            roundInFlight = false
            // Let the invitation cards refresh without waiting for the next tick.
            if (LinkedInvites.isLinked()) LinkedInvites.changed()
        }
    }

    private suspend fun runRound(): Boolean {
        if (ended) return false
        val engine = this.engine ?: return false
        val sentBefore = Clock.System.now().toEpochMilliseconds()
        // A null outcome means no round ran, and the round counts as not confirmed. The lambda
        // lets the mailbox ingest mid-round, after a snapshot restore and before its catch-up
        // pull.
        val outcome = mailbox.round(engine) { ingestIntoCalendar(engine, catchingUp = true) } ?: return false
        // sentBefore is taken before the round, so it never claims more than was in flight when
        // the round began. Building a fresh Delivery resets failedAt to 0 after any completed
        // round.
        delivery = Delivery(
            sentBefore,
            // It only climbs when the mailbox has answered certainly.
            if (outcome.mailbox.allConfirmed) sentBefore else delivery.collectedThrough,
            0L,
        )
        tidyAnsweredRequests()
        val ingested = ingestIntoCalendar(engine, catchingUp = outcome.restoredNow)
        repository.adoptIncomingAppDefaults()

        // Obey the phone before the rest of the round's housekeeping.
        if (obeyThePhone(engine)) return false

        checkNotesIfDue()
        describeSelfIfDue(engine)
        // The watch is signalled only when dates moved but ingestion wrote nothing, so a date
        // change on its own is not missed.
        if (ingested.datesChanged && ingested.wroteNothing) PartnerEventsWatch.changed()
        return outcome.mailbox.allConfirmed
    }

    /** The round's trace hooks, writing the timeline. */
    private inner class Timeline : LinkedMailbox.Trace {
        override fun snapshotStarted(generation: Int) {
            ClientTimeline.step("snapshot", "Events start being transferred (snapshot generation $generation)", state = "start")
        }

        override fun snapshotFailed(generation: Int) {
            ClientTimeline.step("snapshot", "Snapshot generation $generation failed; see the error above", state = "end", detail = "failed")
        }

        override fun snapshotRestored(generation: Int, bytes: Int) {
            ClientTimeline.step("snapshot", "Events stop being transferred (snapshot): $bytes B", state = "end", detail = "${bytes / 1024} KB", size = bytes)
        }

        override fun mailboxRound(round: MailboxRound, began: ClientTimeline.Moment, restoredGenerationBefore: Int, restoredFirst: Boolean) {
            roundsRun += 1
            // A round found something if it restored first, pulled changes, or
            // saw a snapshot newer than the one restored before it.
            val found = restoredFirst || round.pulled > 0 || (round.snapshotGeneration ?: 0) > restoredGenerationBefore
            val collected = "Round $roundsRun: pulled ${round.pulled}, snapshot ${round.snapshotGeneration ?: "none"}"
            val detail = if (round.pulled > 0) {
                "${round.pulled} changes"
            } else {
                round.snapshotGeneration?.let { "snapshot $it" }
            }
            ClientTimeline.step("sync_round", collected, detail = detail, outcome = if (found) "hit" else "miss", attempt = roundsRun, started = began)
            // The transfer's own sub-span: present when this round actually pulled
            // changes.
            if (round.pulled > 0) {
                ClientTimeline.step("transfer", "Events start being transferred (mailbox)", state = "start", started = began)
                ClientTimeline.step("transfer", "Events stop being transferred (mailbox): ${round.pulled} change(s)", state = "end", detail = "${round.pulled} changes")
            }
        }

        override fun catchUpRound(round: MailboxRound, began: ClientTimeline.Moment) {
            // The post-snapshot pull that brought in events written after the
            // snapshot; same transfer span, same markers.
            if (round.pulled > 0) {
                ClientTimeline.step("transfer", "Events start being transferred (after the snapshot)", state = "start", started = began)
                ClientTimeline.step("transfer", "Events stop being transferred (after the snapshot): ${round.pulled} change(s)", state = "end", detail = "${round.pulled} changes")
            }
        }
    }

    private var roundsRun = 0

    private class Ingested(val datesChanged: Boolean, val wroteNothing: Boolean)

    private fun ingestIntoCalendar(engine: SyncEngine, catchingUp: Boolean): Ingested {
        val started = ClientTimeline.now()
        /**
         * This is read before ingestion so that the first batch drawn is detected once, on the
         * empty-to-non-empty step.
         */
        val firstEventsAt = local.getAllRawEvents().isNotEmpty()
        val datesChanged = categoryDates.refresh(engine.state)
        val ingest = repository.ingestPartnerEvents()
        if (!ingest.isNoOp) {
            SharingLog.d("Web sync: wrote ${ingest.written}, removed ${ingest.removed}")
            val total = local.getAllRawEvents().size
            ClientTimeline.mark("Events processed: wrote ${ingest.written}, removed ${ingest.removed}, $total in the calendar, took ${started.elapsedNow().inWholeMilliseconds} ms")
            // The first batch is the first thing the calendar can draw.
            if (!firstEventsAt && total > 0) ClientTimeline.step("first_drawn", "First events handed to the calendar to draw", detail = "$total events")
        }
        if (catchingUp) {
            // The backlog is drained: the calendar is now the phone's whole
            // calendar as of now.
            ClientTimeline.step("whole_calendar", "Whole calendar available")
            for (line in local.getAllRawEvents().flatMap { EventDump.describe(it) }) {
                Logger.debug(LogTags.WEB_CLIENT, "Event dump (browser): $line", "EventDump")
            }
        }
        noteArrival()
        return Ingested(datesChanged, ingest.isNoOp)
    }

    /**
     * The phone is the authority for this browser: an unlink forgets the
     * calendar, and a lock asked during this session locks it.
     *
     * @return whether the caller must stop here — both cancel the jobs that
     *   are running the caller.
     */
    private fun obeyThePhone(engine: SyncEngine): Boolean {
        if (!mailbox.isStillAMember()) {
            SharingLog.w("Web sync: this browser was unlinked from the phone; forgetting the calendar")
            end(onUnlinked)
            return true
        }

        val lockRequestedAt = mailbox.lockRequestedAtMillis(engine) ?: return false
        // A request older than this session, allowing for clock drift, is not
        // obeyed.
        if (lockRequestedAt < openedAtMillis - LOCK_CLOCK_MARGIN.inWholeMilliseconds) return false
        SharingLog.d("Web sync: the phone asked this browser to lock")
        end(onLockRequested)
        return true
    }

    /** Checks the notes at most once per [NOTES_CHECK_EVERY], and runs [notesWindow] for today. */
    private fun checkNotesIfDue() {
        val last = notesCheckedAt
        if (last != null && last.elapsedNow() < NOTES_CHECK_EVERY) return
        notesCheckedAt = TimeSource.Monotonic.markNow()
        repository.checkNotes()
        notesWindow?.let { run ->
            val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
            // The notes window runs in its own job so the round does not wait for it.
            scope.launch { run(local, today) }
        }
    }

    /** Stops polling and watching, then does [then]. For the ways out taken from inside a round. */
    private fun end(then: () -> Unit) {
        ended = true
        LinkedInvites.link = null
        LinkedReceived.link = null
        polling?.cancel()
        prompting?.cancel()
        notesWatching?.cancel()
        then()
    }

    /**
     * Re-records what this browser is when its description changed, and when
     * it was last seen here while in view, at most once per [SEEN_EVERY].
     */
    private fun describeSelfIfDue(engine: SyncEngine) {
        val own = DeviceRecords.read(engine.state, engine.deviceId)
        val describe = describeSelf()
        // Device info is written only when it differs from the recorded copy, so unchanged
        // descriptions cost no edit.
        if (describe != null && describe != own?.info) {
            engine.edit(
                DeviceRecords.recordId(engine.deviceId),
                DeviceRecords.infoFields(describe),
            )
        }
        val now = nowMillis()
        val last = seenPublishedAtMillis
        // For example, seen last at 0 ms with SEEN_EVERY of 600,000 ms, the next seen write is due
        // at 600,000 ms or later, and only while in view.
        val due = last == null || now - last >= SEEN_EVERY.inWholeMilliseconds
        if (due && isInView()) {
            engine.edit(
                DeviceRecords.recordId(engine.deviceId),
                DeviceRecords.seenFields(now),
            )
            seenPublishedAtMillis = now
        }
    }

    private var seenPublishedAtMillis: Long? = null

    /**
     * Loads the newest kept snapshot before the first fetch, so a reloaded
     * portal renders what this device already holds.
     */
    private suspend fun restoreKeptSnapshot() {
        val engine = this.engine ?: return
        // Ingestion is skipped when there is no kept snapshot to restore.
        if (!mailbox.restoreKept(engine)) return
        ingestIntoCalendar(engine, catchingUp = false)
        repository.adoptIncomingAppDefaults()
    }

    /**
     * When this browser session began: a phone request older than this is one
     * this session never saw, and must not be obeyed.
     */
    private val openedAtMillis = nowMillis()

    /**
     * The invitation link: serves the invitations and the requests asked of
     * the phone, and starts a round when a new request is asked.
     */
    private inner class PhoneInvites : LinkedInvites.Link {
        override fun invites(): List<SharedEvent> = repository.linkedInvites()

        override fun ask(request: InviteRequest) {
            if (!repository.askPhone(request)) return
            // A round starts only when the repository accepted the request.
            scope.launch { syncOnce() }
        }

        override fun forget(requestId: String) {
            // Both timestamp maps are cleared with the request so a reused id starts fresh.
            sentAt.remove(requestId)
            doneAt.remove(requestId)
            repository.forgetPhoneRequest(requestId)
        }

        override fun requests(): List<PhoneRequest> {
            val now = Clock.System.now().toEpochMilliseconds()
            return repository.askedOfPhone().map { pending ->
                // Remember when a request was first seen delivered.
                if (delivery.sentThrough >= pending.request.at) {
                    sentAt.getOrPut(pending.request.id) { now }
                }
                // Until seen sent, the request's own timestamp stands in as its send time.
                val sent = sentAt[pending.request.id] ?: pending.request.at
                val lane = phoneStage(pending, delivery, now, sent)
                // Remember when a request was first seen answered; it is tidied
                // away after DONE_SHOWN_FOR.
                if (lane.stage == PhoneStage.DONE) doneAt.getOrPut(pending.request.id) { now }
                lane
            }
        }
    }

    /** When each request was first seen sent, and first seen done. */
    private val sentAt = mutableMapOf<String, Long>()
    private val doneAt = mutableMapOf<String, Long>()

    /** What the rounds so far have delivered. */
    private var delivery = Delivery()

    /** Whether a request sits in front of the phone, unanswered and recent. */
    private fun phoneIsBusy(): Boolean {
        val now = Clock.System.now().toEpochMilliseconds()
        // A failing request listing counts as no requests, so the poll falls back to the fast or
        // settled cadence.
        val requests = runCatching { LinkedInvites.link?.requests() }.getOrNull() ?: emptyList()
        return requests.any { it.isOutstanding && now - it.request.at < BUSY_FOR.inWholeMilliseconds }
    }

    /** Forgets the requests that have been shown as done for longer than [DONE_SHOWN_FOR]. */
    private fun tidyAnsweredRequests() {
        val now = Clock.System.now().toEpochMilliseconds()
        // The keys are copied first because forget() removes entries from doneAt while this loop
        // runs. A request stays for at least DONE_SHOWN_FOR plus one round.
        doneAt.filterValues { now - it > DONE_SHOWN_FOR.inWholeMilliseconds }.keys.toList().forEach { id ->
            LinkedInvites.link?.forget(id)
        }
    }

    private fun promptSync() {
        // This debounces local changes: each one cancels the pending prompt, so edits made within
        // PROMPT_DELAY of each other lead to a single round.
        prompting?.cancel()
        prompting = scope.launch {
            delay(PROMPT_DELAY)
            syncOnce()
        }
    }

    /**
     * Retrieves now rather than waiting up to [SETTLED_POLL] for the next
     * poll.
     */
    suspend fun syncNow() {
        syncOnce()
    }

    /** Catches up when the tab becomes visible again. */
    private fun listenForTabReturning() {
        stopListening = listenForReturn { catchUpOnReturn() }
    }

    /**
     * Runs a round when the tab is back in view, at most once per
     * [RETURN_CATCH_UP_GAP].
     */
    private fun catchUpOnReturn() {
        if (ended || !isInView()) return
        val last = lastCatchUp
        // Returns within RETURN_CATCH_UP_GAP of the last catch-up are ignored, so quick tab
        // switching doesn't stack rounds.
        if (last != null && last.elapsedNow() < RETURN_CATCH_UP_GAP) return
        lastCatchUp = TimeSource.Monotonic.markNow()
        // The next round checks the notes again.
        notesCheckedAt = null
        scope.launch { syncOnce() }
    }

    private var lastCatchUp: TimeSource.Monotonic.ValueTimeMark? = null

    /** The pending prompted round; a new prompt replaces it. */
    private var prompting: Job? = null

    /** The phone as the owner of the partner events in the shared calendar. */
    private fun resolvePartner(): EventOwner? {
        val others = store.otherActiveMembers()

        // The phone is the member that signed this browser's latest membership
        // entry; failing that, the lowest key among the other active members.
        val ownHex = store.deviceKeys().identity.signingPublicKey.toHexString()
        val marker = store.membershipLog()?.entries
            ?.lastOrNull { it.deviceIdentity.signingPublicKey.toHexString() == ownHex }
            ?.signerPublicKey?.toHexString()
        // The signer is used only while it is still an active member. Otherwise the lowest hex key
        // is picked by string order, which gives the same choice on every start. With no other
        // members there is no partner.
        val partnerKeyHex = marker?.takeIf { it in others } ?: others.minOrNull() ?: return null

        // The partner's device id is derived from its key bytes, so the hex must have even length
        // and valid digits.
        val deviceId = DeviceIds.fromPublicKey(partnerKeyHex.hexToBytes())
        return EventOwner(deviceId, store.memberNames()[partnerKeyHex] ?: PHONE_NAME, true)
    }

    /** Decodes a hex string, two characters per byte. */
    private fun String.hexToBytes(): ByteArray =
        ByteArray(length / 2) { i -> substring(2 * i, 2 * i + 2).toInt(16).toByte() }

    companion object {
        const val PHONE_NAME: String = "Your Phone"

        /** How often a fresh session checks before anything (including the phone) has been heard. */
        private val WAITING_POLL = 1.seconds

        /** The most a fresh session keeps fast-polling a phone that has not answered. */
        private val WAITING_POLL_LIMIT = 2.minutes

        /** Steady-state cadence once the phone has been heard from. */
        private val SETTLED_POLL = 30.seconds

        /** Cadence while a request sits in front of the phone. */
        private val BUSY_POLL = 2.seconds

        /** How recently a request was in front of the phone and still unanswered. */
        private val BUSY_FOR = 2.minutes

        /** How long an answered request stays shown as done. */
        private val DONE_SHOWN_FOR = 6.seconds

        /** How long a prompted round waits before running. */
        private val PROMPT_DELAY = 3.seconds

        /** The least time between two catch-ups on returning to the tab. */
        private val RETURN_CATCH_UP_GAP = 5.seconds

        /** How often this browser re-records when it was last seen. */
        private val SEEN_EVERY = 10.minutes

        /** How often a round checks the notes. */
        private val NOTES_CHECK_EVERY = 15.minutes

        /** Clock drift allowed when comparing a lock request with the session's start. */
        private val LOCK_CLOCK_MARGIN = 5.minutes
    }
}

/**
 * Wall-clock milliseconds since the Unix epoch; jumps if system time changes.
 */
internal fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
