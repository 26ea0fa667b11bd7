/*
 * Keeps the last restored snapshot in a sealed store and turns snapshot plaintext into a sync
 * checkpoint through JSON. Restoring decodes the checkpoint, seeds the sync engine from it, and
 * then recomputes category dates from the engine's new state.
 */
package com.ralrazo.sharing.snapshot

import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.sync.SyncCheckpoint
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.SyncedCategoryDates
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class KeptSnapshot(val generation: Int, val plaintext: ByteArray)

/** Where a client keeps the last snapshot it restored. */
interface SnapshotKeeper {
    fun kept(): KeptSnapshot?
    fun keep(snapshot: KeptSnapshot)
}

class SealedSnapshotKeeper(private val sealed: SealedStore) : SnapshotKeeper {
    override fun kept(): KeptSnapshot? {
        // The generation acts as the presence marker: without it, null is returned even if
        // plaintext exists. A stored value that is not a number makes toInt throw.
        val generation = sealed.get(GENERATION)?.decodeToString()?.toInt() ?: return null
        return sealed.get(PLAINTEXT)?.let { KeptSnapshot(generation, it) }
    }

    override fun keep(snapshot: KeptSnapshot) {
        // Plaintext is written before the generation, so a first keep that stops between the two
        // puts reads back as nothing.
        sealed.put(PLAINTEXT, snapshot.plaintext)
        sealed.put(GENERATION, "${snapshot.generation}".encodeToByteArray())
    }

    private companion object {
        const val GENERATION = "snapshot/generation"
        const val PLAINTEXT = "snapshot/plaintext"
    }
}

/** What the phone's snapshot carries: the whole synced state as of a checkpoint. */
@Serializable
class CoDeviceSnapshot(val checkpoint: SyncCheckpoint)

object CoDeviceSnapshotCodec {
    /**
     * This uses the default Json configuration, so decode must see the same field names that
     * encode wrote.
     */
    fun encode(snapshot: CoDeviceSnapshot): ByteArray = Json.encodeToString(snapshot).encodeToByteArray()

    fun decode(plaintext: ByteArray): CoDeviceSnapshot = Json.decodeFromString(plaintext.decodeToString())
}

object SnapshotExchange {
    /** Seeds [engine] from the snapshot and brings the category dates up to it. */
    fun restore(
        plaintext: ByteArray,
        engine: SyncEngine,
        local: InMemoryEventRepository,
        categoryDates: SyncedCategoryDates,
    ) {
        // seed resets the engine to the checkpoint and replays kept entries it does not cover.
        // refresh must come after, because it reads engine.state.
        engine.seed(CoDeviceSnapshotCodec.decode(plaintext).checkpoint)
        categoryDates.refresh(engine.state)
    }
}
