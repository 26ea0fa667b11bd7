package com.ralrazo.sharing.sync

import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.EventOwner
import com.ralrazo.notes.NoteSync
import com.ralrazo.notes.NotesEvent
import com.ralrazo.sharing.PendingRequest
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.eventlink.SharedEvent
import kotlinx.datetime.LocalDate

/** The partner's events from the engine into [local], and the invitations asked of the phone. */
class SharedCalendarRepository(
    private val local: InMemoryEventRepository,
    private val engine: () -> SyncEngine?,
    private val partner: () -> EventOwner?,
    private val onLocalChange: () -> Unit,
    private val notes: NoteSync?,
) {
    /**
     * The counts of one ingest.
     */
    class Ingest(val written: Int, val removed: Int) {
        val isNoOp: Boolean get() = written == 0 && removed == 0
    }

    /** Writes the partner's changed events into [local] and removes the ones gone. */
    fun ingestPartnerEvents(): Ingest {
        // With no engine there is nothing to take in, and nothing local is removed.
        val state = engine()?.state ?: return Ingest(0, 0)
        val owner = partner()
        // Owners are set before the comparison below, so unchanged events compare equal to their
        // stored copies and are not saved again.
        val incoming = state.eventSeries().map { it.copy(owner = owner) }
        val present = local.getAllRawEvents().associateBy { it.id }
        val changed = incoming.filter { present[it.id] != it }
        val incomingIds = incoming.map { it.id }.toSet()
        // Only partner-owned events can be removed; this calendar's own events never are.
        val gone = present.values.filter { it.owner?.isPartner == true && it.id !in incomingIds }
        changed.forEach(local::save)
        gone.forEach { local.delete(it.id) }
        // Watchers tick only when something was written or removed.
        if (changed.isNotEmpty() || gone.isNotEmpty()) PartnerEventsWatch.changed()
        return Ingest(changed.size, gone.size)
    }

    fun adoptIncomingAppDefaults() {
        // The synced record replaces the app defaults whole. A missing record leaves them as they
        // are.
        engine()?.state?.record("defaults/app")?.let { local.appDefaults = it }
    }

    /** Takes in the phone's notes, then publishes the local ones; a publish is a local change. */
    fun checkNotes(event: NotesEvent? = null) {
        val notes = notes ?: return
        val engine = engine() ?: return
        event?.let { SharingLog.d("Notes: checking (${it.reason})") }
        // The phone's notes are taken in before the local ones are checked and published.
        notes.applyIncoming(engine)
        val checked = notes.checkAll(engine)
        // Conflicts count as a local change, as publishes do.
        if (checked.published + checked.conflicts > 0) onLocalChange()
    }

    /** The phone's invitations still unanswered. */
    fun linkedInvites(): List<SharedEvent> = engine()?.state?.recordsUnder("invite/").orEmpty()
        .filter { it.value["answer"].isNullOrEmpty() }
        .map { (id, fields) ->
            val date = LocalDate.parse(fields.getValue("date"))
            SharedEvent(id, fields["title"].orEmpty(), date, fields["from"].orEmpty())
        }

    /** Asks the phone to answer an invitation; false for an unknown one or one already asked. */
    fun askPhone(request: InviteRequest): Boolean {
        val engine = engine() ?: return false
        // Refused when the phone never sent this invite, or a request for it is still listed. A
        // forgotten request can be asked again.
        if (engine.state.record("invite/${request.inviteId}") == null) return false
        if (askedOfPhone().any { it.request.inviteId == request.inviteId }) return false
        engine.edit(
            "request/${request.id}",
            mapOf("invite" to request.inviteId, "accept" to "${request.accept}", "at" to "${request.at}"),
        )
        return true
    }

    /** The requests asked of the phone and not forgotten, with when each was answered. */
    fun askedOfPhone(): List<PendingRequest> = engine()?.state?.recordsUnder("request/").orEmpty()
        .filter { it.value["forgotten"] == null }
        .map { (id, fields) ->
            val request = InviteRequest(
                id,
                fields.getValue("invite"),
                fields["accept"].toBoolean(),
                fields.getValue("at").toLong(),
            )
            // `answeredAt` stays null until the phone answers.
            PendingRequest(request, fields["answeredAt"]?.toLong())
        }

    fun forgetPhoneRequest(id: String) {
        // The record is marked rather than removed, and [askedOfPhone] then hides it.
        engine()?.edit("request/$id", mapOf("forgotten" to "true"))
    }
}
