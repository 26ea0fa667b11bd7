/*
 * Runs a desktop client inside one blocking coroutine scope. It builds the crypto provider, file
 * storage, swappable secret and preference stores, the vault and the calendar store. With no vault
 * it runs a link ceremony that asks the user to compare a safety number; otherwise it runs an
 * unlock ceremony, and follow polls either one. Once the client is open, it runs the notes loop or
 * the interactive calendar until that returns a reason. Standard input is read into one channel,
 * which the safety-number answer and the command loop both take lines from.
 */
package com.ralrazo.linked

import com.ralrazo.notes.NotesEvent
import com.ralrazo.notes.NotesWatch
import com.ralrazo.securestorage.SwappableSecretStore
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.SwappableSharingPreferences
import com.ralrazo.sharing.sync.DeviceInfo
import com.ralrazo.sharing.sync.InMemoryLaneStore
import com.ralrazo.sharing.sync.InviteRequest
import com.ralrazo.sharing.sync.PartnerEventsWatch
import com.ralrazo.ui.screens.weblink.LinkUiState
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.io.File
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.layeredencryption.CryptoProvider
import org.layeredencryption.platformCryptoProvider
import org.layeredencryption.toHexString

private val IDLE_TIMEOUT = 15.minutes
private val NOTES_EVERY = 30.seconds

/** Starts the linked client: `[data folder] [--notes FOLDER]`. */
fun main(args: Array<String>): Unit = runBlocking {
    val notesFolder = args.indexOf("--notes").takeIf { it >= 0 }?.let { args[it + 1] }
    val dataFolder = args
        .filterIndexed { index, arg -> arg != "--notes" && args.getOrNull(index - 1) != "--notes" }
        .firstOrNull()
    val provider = platformCryptoProvider()
    val storage = FileStorage(File(dataFolder ?: "linked-data"))
    val secrets = SwappableSecretStore()
    val preferences = SwappableSharingPreferences()
    val vault = ClientVault(provider, storage, secrets, preferences)
    val store = SharedCalendarStore(provider, secrets, preferences)
    val http = HttpClient(Java)
    val lines = Channel<String>()
    // The blocking read runs on the IO dispatcher. The channel has no buffer, so each send waits
    // until a receiver takes the line. Null at end of input breaks the loop.
    launch(Dispatchers.IO) { while (true) lines.send(readlnOrNull() ?: break) }

    val opened = if (!vault.exists) {
        val ceremony = LinkCeremony(this, store, vault, provider).apply { start() }
        follow({ ceremony.state }) { digits ->
            println("Safety number: $digits. Does the phone show the same? (y/n)")
            // Only an exact "y" after trimming confirms. Any other answer, or a closed channel,
            // counts as a mismatch.
            ceremony.onSafetyNumberChecked(lines.receiveCatching().getOrNull()?.trim() == "y")
        }
    } else {
        val ceremony = UnlockCeremony(this, vault, provider, SyncServerChoice::defaultRelayUrl).apply { start() }
        // Unlocking shows no safety number, so there is nothing to confirm.
        follow({ ceremony.state }) {}
    }
    // A failed link or unlock exits with status 1.
    if (!opened) exitProcess(1)
    if (!vault.isUnlocked) println("The phone left no unlock key: this client is not kept after it stops.")

    // "--notes" picks the notes loop instead of the interactive calendar.
    val ended = if (notesFolder != null) notesDaemon(provider, vault, storage, http, notesFolder)
        else calendar(provider, vault, store, http, lines)
    println(ended)
    exitProcess(0)
}

/** Prints the ceremony's states until it ends; true once linked or unlocked. */
private suspend fun follow(state: () -> LinkUiState, confirm: suspend (digits: String) -> Unit): Boolean {
    // Starts as null, so the first state is always handled.
    var shown: LinkUiState? = null
    while (true) {
        val now = state()
        // Acting only on a change keeps the 100 ms poll from reprinting a link or asking for the
        // same safety number twice.
        if (now != shown) when (now) {
            is LinkUiState.Waiting -> println("Open this link on your phone to link: ${now.url}")
            is LinkUiState.Locked -> println("Open this link on your phone to unlock: ${now.url}")
            is LinkUiState.ConfirmSafetyNumber -> confirm(now.digits)
            LinkUiState.Linked, LinkUiState.Unlocked -> return true
            is LinkUiState.Failed -> return false.also { println("Linking failed: ${now.failure}") }
            is LinkUiState.UnlockFailed -> return false.also { println("Unlocking failed: ${now.failure}") }
            else -> Unit
        }
        shown = now
        delay(100)
    }
}

/** Notes rounds until an outcome ends them; returns why they ended. */
private suspend fun notesDaemon(
    provider: CryptoProvider,
    vault: ClientVault,
    storage: FileStorage,
    http: HttpClient,
    folder: String,
): String {
    // Without a root key copy, which needs a kept vault, notes cannot run.
    val rootKey = vault.rootKeyCopy() ?: return "Notes need a kept vault"
    val notes = HeadlessNotesSync.open(provider, storage, rootKey, http, null, folder, nowMillis())
        ?: return "No calendar is linked"
    notes.start()
    println("Syncing notes with $folder")
    while (true) {
        val outcome = notes.syncOnce(checkAll = true)
        if (outcome !is HeadlessNotesSync.Outcome.Synced) {
            notes.close()
            // Unlinked forgets the vault; every other outcome that is not Synced only locks it.
            if (outcome == HeadlessNotesSync.Outcome.Unlinked) vault.forget() else vault.lock()
            return "Notes sync ended: $outcome"
        }
        // Waits 30 seconds between rounds.
        delay(NOTES_EVERY)
    }
}

/** The phone's calendar with typed commands, until quit, idle time, or the phone's lock or unlink. */
private suspend fun CoroutineScope.calendar(
    provider: CryptoProvider,
    vault: ClientVault,
    store: SharedCalendarStore,
    http: HttpClient,
    lines: ReceiveChannel<String>,
): String {
    // The first complete call sets the reason. Later calls from the idle timer, the phone or
    // "quit" return false and change nothing.
    val done = CompletableDeferred<String>()
    // When the vault is unlocked, lanes and snapshots go to the vault; otherwise lanes live only
    // in memory and no snapshots are kept.
    val kept = vault.isUnlocked
    val runtime = LinkedSyncRuntime(
        store, provider, this, http,
        laneStoreOf = if (kept) vault::laneStore else ::InMemoryLaneStore,
        keeper = if (kept) vault.snapshotKeeper() else null,
        describeSelf = { DeviceInfo("Desktop (${System.getProperty("os.name")})") },
        onLockRequested = { done.complete("The phone asked this client to lock.") },
        onUnlinked = { vault.forget(); done.complete("The phone unlinked this client; its vault is forgotten.") },
        notes = LinkedNotes.forClient(vault, provider, null, null)::sync,
    )
    runtime.start()
    println("Commands: sync | invites | ask <invite> yes|no | requests | quit")
    val jobs = listOf(
        launch {
            // Each change reprints the whole calendar, sorted by date, with the category in
            // brackets when there is one.
            PartnerEventsWatch.changes.collect {
                println("Calendar:")
                runtime.local.getAllRawEvents().sortedBy { it.date }.forEach {
                    println("  ${it.date} ${it.title}" + (it.category?.let { c -> " [$c]" } ?: ""))
                }
            }
        },
        launch {
            IdleLock.awaitIdle(IDLE_TIMEOUT)
            done.complete("Locked after ${IDLE_TIMEOUT.inWholeMinutes} idle minutes.")
        },
        launch {
            for (line in lines) {
                // Every typed line counts as activity for the idle lock, including blank and
                // unknown ones.
                IdleLock.noteActivity()
                // A blank line trims to "", and splitting that gives [""], which the empty branch
                // ignores.
                val words = line.trim().split(Regex("\\s+"))
                // Read again for each command. While no linked sync serves invites it is null, so
                // "invites", "ask" and "requests" do nothing.
                val link = LinkedInvites.link
                when (words[0]) {
                    "sync" -> {
                        NotesWatch.check(NotesEvent("sync command"))
                        runtime.syncNow()
                    }
                    "invites" -> link?.invites()?.forEach {
                        println("  ${it.id} ${it.date} ${it.title} (from ${it.from})")
                    }
                    "ask" -> if (words.getOrNull(2) !in listOf("yes", "no")) println("ask <invite> yes|no") else {
                        // Six random bytes give a request id of 12 hex characters.
                        val id = provider.randomBytes(6).toHexString()
                        link?.ask(InviteRequest(id, words[1], words[2] == "yes", nowMillis()))
                    }
                    "requests" -> link?.requests()?.forEach {
                        println("  ${it.request.id} invite ${it.request.inviteId}: ${it.stage}")
                    }
                    "quit" -> done.complete("Bye.")
                    "" -> Unit
                    else -> println("Unknown command")
                }
            }
        },
    )
    val reason = done.await()
    // The watchers and the command loop are cancelled before the runtime stops and the vault
    // locks.
    jobs.forEach { it.cancel() }
    runtime.stop()
    vault.lock()
    return reason
}
