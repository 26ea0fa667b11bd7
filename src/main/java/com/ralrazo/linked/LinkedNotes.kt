package com.ralrazo.linked

import com.ralrazo.models.EventSeries
import com.ralrazo.notes.NoteSync
import com.ralrazo.notes.NotesLocation
import java.io.File
import org.layeredencryption.CryptoProvider

/** A linked client's notes: `<eventId>.md` files in a folder when one is given, else in the vault. */
class LinkedNotes private constructor(
    private val vault: ClientVault,
    private val provider: CryptoProvider,
    private val location: NotesLocation?,
) {
    /**
     * Each call builds a new NoteSync. events is passed on as a function, not read here.
     */
    fun sync(events: () -> List<EventSeries>): NoteSync = NoteSync(provider, events, location, vault.notesBlob())

    companion object {
        // A notesFolder wins over notesFolderPath. When both are null the location is null.
        fun forClient(
            vault: ClientVault,
            provider: CryptoProvider,
            notesFolder: NotesLocation?,
            notesFolderPath: String?,
        ) = LinkedNotes(vault, provider, notesFolder ?: notesFolderPath?.let { NotesLocation(File(it)) })
    }
}
