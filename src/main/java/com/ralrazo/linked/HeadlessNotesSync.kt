package com.ralrazo.linked

import com.ralrazo.notes.NoteSync
import com.ralrazo.notes.NoteSyncSummary
import com.ralrazo.notes.NotesLocation
import com.ralrazo.securestorage.SwappableSecretStore
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.relay.HttpRelayClient
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.SwappableSharingPreferences
import com.ralrazo.sharing.storage.sealed.KeyValueStorage
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.snapshot.CoDeviceSnapshotCodec
import io.ktor.client.HttpClient
import kotlin.time.Duration.Companion.minutes
import org.layeredencryption.CryptoProvider

/**
 * Syncs notes for a linked client without a UI: one relay round, then incoming notes to disk and,
 * on request, local notes back out.
 */
class HeadlessNotesSync private constructor(
    private val engine: SyncEngine,
    private val mailbox: LinkedMailbox,
    private val notes: NoteSync,
    private val openedAtMillis: Long,
) {

    /** Restores the kept snapshot into the engine. */
    suspend fun start() {
        mailbox.restoreKept(engine)
    }

    /** Markdown to disk and back each tick. */
    suspend fun syncOnce(checkAll: Boolean): Outcome {
        // A null round means no relay exchange happened, so nothing below runs and no notes are
        // touched.
        mailbox.round(engine) ?: return Outcome.NotLinked
        // Membership is checked after the round, since the round is what can bring in a removal.
        if (!mailbox.isStillAMember()) return Outcome.Unlinked
        val before = mailbox.lockRequestedAtMillis(engine)
        // A lock request counts if it is no older than the open time minus five minutes, so a
        // request stamped slightly early by a skewed clock still stops the sync. With the sync
        // opened at 1,000,000 ms, any request at or after 700,000 ms returns LockRequested.
        if (before != null && before >= openedAtMillis - LOCK_CLOCK_MARGIN.inWholeMilliseconds) return Outcome.LockRequested

        // Incoming notes are applied before local ones are checked, so the check sees the state
        // just written to disk.
        val applied = notes.applyIncoming(engine)
        val checked = if (checkAll) notes.checkAll(engine) else null
        if (!applied.isNoOp) SharingLog.d("Notes daemon: wrote ${applied.written}, removed ${applied.removed}")
        if (checked != null && !checked.isNoOp) {
            SharingLog.d("Notes daemon: shared ${checked.published}, merged ${checked.merged}, kept both for ${checked.conflicts}")
        }
        // Send what was just published in another round.
        if (checked?.published ?: 0 > 0) mailbox.round(engine)
        return Outcome.Synced(applied, checked)
    }

    fun close() = mailbox.close()

    sealed interface Outcome {
        data class Synced(val applied: NoteSyncSummary, val checked: NoteSyncSummary?) : Outcome {
            /**
             * With no check run, only the applied summary decides whether anything changed.
             */
            val isNoOp: Boolean get() = applied.isNoOp && (checked?.isNoOp ?: true)
        }

        /** No relay round could be made. */
        data object NotLinked : Outcome

        /** This client is no longer a member of the group. */
        data object Unlinked : Outcome

        /** A lock was requested since this sync was opened. */
        data object LockRequested : Outcome
    }

    companion object {
        /** Slack for clock skew when comparing a lock request against the time the sync was opened. */
        private val LOCK_CLOCK_MARGIN = 5.minutes

        /**
         * Opens the vault with [rootKey] and wires a sync for the shared calendar; null when the vault
         * can't be opened, no calendar is shared or no engine can be built.
         */
        fun open(
            provider: CryptoProvider,
            storage: KeyValueStorage,
            rootKey: ByteArray,
            http: HttpClient,
            notesFolder: NotesLocation?,
            notesFolderPath: String?,
            openedAtMillis: Long,
            logPrefix: String = "Notes daemon",
            relayClientFor: (slot: String, baseUrl: String) -> RelayClient = { slot, base -> HttpRelayClient(http, base, slot) },
        ): HeadlessNotesSync? {
            val secrets = SwappableSecretStore()
            val preferences = SwappableSharingPreferences()
            val vault = ClientVault(provider, storage, secrets, preferences)
            // Each step below returns null rather than throwing, so the caller gets no sync object
            // at all when setup fails.
            if (!vault.openWithRootKey(rootKey)) return null
            val store = SharedCalendarStore(provider, secrets, preferences)
            val calendarId = store.calendarId ?: return null
            val engine = store.syncEngine(vault.laneStore(calendarId)) ?: return null
            val notes = LinkedNotes.forClient(vault, provider, notesFolder, notesFolderPath)
            return HeadlessNotesSync(
                engine,
                LinkedMailbox(
                    store,
                    provider,
                    http,
                    vault.snapshotKeeper(),
                    restoreSnapshot = { plaintext, target -> target.seed(CoDeviceSnapshotCodec.decode(plaintext).checkpoint) },
                    logPrefix = logPrefix,
                    relayClientFor = relayClientFor,
                ),
                notes.sync { engine.sharedEventSeries() },
                openedAtMillis,
            )
        }
    }
}
