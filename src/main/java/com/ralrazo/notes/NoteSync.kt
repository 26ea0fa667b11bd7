package com.ralrazo.notes

import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.sync.SyncEngine
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHexString

/** One stored text, such as an entry in the vault. */
interface NotesBlob {
    fun read(): String?
    fun write(text: String)
}

/** A folder of notes, one `<eventId>.md` file each. */
class NotesLocation(val directory: File) {
    fun read(eventId: String): String? = file(eventId).takeIf { it.isFile }?.readText()

    /** A null [text] removes the note. */
    fun write(eventId: String, text: String?) {
        // mkdirs lets the first note go into a folder that doesn't exist yet.
        if (text == null) file(eventId).delete() else file(eventId).apply { parentFile.mkdirs() }.writeText(text)
    }

    private fun file(eventId: String) = File(directory, "$eventId.md")
}

data class NotesEvent(val reason: String)

/** Asks for the notes to be checked now. */
object NotesWatch {
    private val requests = MutableSharedFlow<NotesEvent>(extraBufferCapacity = 16)
    val checks: Flow<NotesEvent> get() = requests

    /**
     * Never suspends: returns false once 16 requests are buffered for a slow collector, and with
     * no collector the request is dropped.
     */
    fun check(event: NotesEvent) = requests.tryEmit(event)
}

data class NoteSyncSummary(
    val written: Int = 0,
    val removed: Int = 0,
    val published: Int = 0,
    val merged: Int = 0,
    val conflicts: Int = 0,
) {
    /**
     * True only when every count is zero.
     */
    val isNoOp: Boolean get() = this == NoteSyncSummary()
}

/**
 * Notes between the `note/<eventId>` records and this client: in [location] when there is one,
 * else in the [blob]. The blob also keeps a hash of each note's last agreed text, which tells
 * which side changed.
 */
class NoteSync(
    private val provider: CryptoProvider,
    private val events: () -> List<EventSeries>,
    private val location: NotesLocation?,
    private val blob: NotesBlob,
) {
    /**
     * [notes] is used only without a location; [bases] holds the hex SHA-256 of each note's last
     * agreed text.
     */
    @Serializable
    private data class Saved(val notes: Map<String, String> = emptyMap(), val bases: Map<String, String> = emptyMap())

    /**
     * No stored blob means an empty state; malformed JSON throws.
     */
    private fun load(): Saved = blob.read()?.let { Json.decodeFromString<Saved>(it) } ?: Saved()

    private fun hash(text: String) = provider.sha256(text.encodeToByteArray()).toHexString()

    private fun local(saved: Saved, id: String) = if (location != null) location.read(id) else saved.notes[id]

    /** Takes the phone's notes where only the phone changed them; an empty note removes the local one. */
    fun applyIncoming(engine: SyncEngine): NoteSyncSummary {
        var saved = load()
        var written = 0
        var removed = 0
        for ((id, fields) in engine.state.recordsUnder("note/")) {
            val remote = fields["text"] ?: continue
            val base = saved.bases[id]
            val local = local(saved, id)
            // Skips when the phone's text still matches the agreed hash, or when the local text
            // changed since; checkAll handles both-changed notes.
            if (hash(remote) == base || (local != null && hash(local) != base)) continue
            // An empty remote text removes the note.
            saved = store(saved, id, remote.takeIf { it.isNotEmpty() })
            if (remote.isEmpty()) removed++ else written++
        }
        // Written even when nothing changed.
        blob.write(Json.encodeToString(saved))
        return NoteSyncSummary(written = written, removed = removed)
    }

    /**
     * Publishes the notes changed here: one side changed, it is taken; both to the same text,
     * they are merged; both differently, both are kept in one note.
     */
    fun checkAll(engine: SyncEngine): NoteSyncSummary {
        var saved = load()
        var summary = NoteSyncSummary()
        for (event in events()) {
            // Events with no local note are skipped, so a note removed here is never published.
            val local = local(saved, event.id) ?: continue
            val base = saved.bases[event.id]
            if (hash(local) == base) continue
            val remote = engine.state.record("note/${event.id}")?.get("text")
            // A missing record counts as unchanged, so the local text is published.
            val remoteChanged = remote != null && hash(remote) != base
            summary = when {
                !remoteChanged -> summary.copy(published = summary.published + 1)
                remote == local -> summary.copy(merged = summary.merged + 1)
                else -> summary.copy(conflicts = summary.conflicts + 1)
            }
            // Local "a" and phone "b" become "a\n\n---- from the phone ----\n\nb".
            val text = if (!remoteChanged || remote == local) local else "$local\n\n---- from the phone ----\n\n$remote"
            // In the merged case the record already holds the text, so no edit is made.
            if (text != remote) engine.edit("note/${event.id}", mapOf("text" to text))
            saved = store(saved, event.id, text)
        }
        blob.write(Json.encodeToString(saved))
        return summary
    }

    /** Writes [text] (null removes) on this side and makes it the agreed text. */
    private fun store(saved: Saved, id: String, text: String?): Saved {
        location?.write(id, text)
        val notes = if (location != null) saved.notes
            else if (text == null) saved.notes - id else saved.notes + (id to text)
        // A removal stores the hash of "", so a later empty remote text counts as unchanged.
        return Saved(notes, saved.bases + (id to hash(text.orEmpty())))
    }
}
