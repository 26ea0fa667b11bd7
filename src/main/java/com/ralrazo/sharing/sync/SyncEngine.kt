package com.ralrazo.sharing.sync

import com.ralrazo.models.EventSeries
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.layeredencryption.CryptoProvider

/** Where an engine keeps its entries, cursors and state, as one JSON text. */
interface LaneStore {
    fun read(): String?
    fun write(text: String)
}

/**
 * Nothing is kept beyond this object.
 */
class InMemoryLaneStore(val calendarId: String) : LaneStore {
    private var text: String? = null

    override fun read() = text

    override fun write(text: String) {
        this.text = text
    }
}

/** A field's value and its writer: the last writer by (time, lane) wins. */
@Serializable
data class FieldValue(val value: String, val at: Long, val lane: String)

/** The synced records, each a map of string fields. */
class SyncState internal constructor(private val records: Map<String, Map<String, FieldValue>>) {
    /**
     * Only the values are returned; the writer and time of each field are dropped.
     */
    fun record(id: String): Map<String, String>? = records[id]?.mapValues { it.value.value }

    /** The records whose ids start with [prefix], by the rest of their ids. */
    fun recordsUnder(prefix: String): Map<String, Map<String, String>> =
        records.keys.filter { it.startsWith(prefix) }.associate { it.removePrefix(prefix) to record(it)!! }

    /** The `event/` records as events, without owners. */
    fun eventSeries(): List<EventSeries> = recordsUnder("event/").mapNotNull { (id, fields) ->
        val date = fields["date"]?.let(LocalDate::parse) ?: return@mapNotNull null
        // Events with no `date` were skipped above. The owner is left null here.
        EventSeries(id, fields["title"].orEmpty(), date, fields["category"], null)
    }
}

/** Records as of a point, and the seq each lane is covered through. */
@Serializable
class SyncCheckpoint(val records: Map<String, Map<String, FieldValue>>, val covered: Map<String, Long>) {
    /**
     * A lane missing from [covered] counts as covered through 0, so none of its entries from seq 1
     * are covered. With covered {a: 5}, (a, 5) is covered and (a, 6) is not.
     */
    fun covers(lane: String, seq: Long) = seq <= (covered[lane] ?: 0)
}

/**
 * Lanes of edits, one per device: this device's own edits get seqs, and peers' entries are
 * ingested in seq order past each lane's cursor. Entries travel sealed under the calendar keys.
 */
class SyncEngine(
    private val provider: CryptoProvider,
    val deviceId: String,
    keys: ByteArray,
    private val laneStore: LaneStore,
) {
    /**
     * [at] is the writer's wall clock in milliseconds, and only orders writes to the same field.
     */
    @Serializable
    private class Entry(
        val lane: String,
        val seq: Long,
        val record: String,
        val fields: Map<String, String>,
        val at: Long,
    )

    @Serializable
    private class Saved(
        val entries: MutableList<Entry> = mutableListOf(),
        val cursors: MutableMap<String, Long> = mutableMapOf(),
        val records: MutableMap<String, MutableMap<String, FieldValue>> = mutableMapOf(),
    )

    /**
     * Each device writes only to its own lane, named by its device id.
     */
    val lane: String get() = deviceId
    private var entryKey = entryKeyFor(keys)
    /**
     * With nothing stored yet, the engine starts empty.
     */
    private var saved = laneStore.read()?.let { Json.decodeFromString<Saved>(it) } ?: Saved()

    /** A copy of the records as they are now. */
    val state: SyncState get() = SyncState(checkpoint().records)

    /**
     * Entries are kept unsealed, so kept entries are sealed under the new key the next time they
     * are sent.
     */
    fun adoptKeys(keys: ByteArray) {
        entryKey = entryKeyFor(keys)
    }

    /** Writes [fields] into [recordId] as this device's next entry. */
    @Synchronized
    fun edit(recordId: String, fields: Map<String, String>) {
        // Own seqs run from 1 upward: the next seq is the last one written plus 1.
        record(Entry(lane, cursor(lane) + 1, recordId, fields, Clock.System.now().toEpochMilliseconds()))
        save()
    }

    /** The last seq taken in from [lane]; for this device's own lane, the last one written. */
    fun cursor(lane: String): Long = saved.cursors[lane] ?: 0

    /** This device's entries after [seq], sealed for the relay. */
    @Synchronized
    fun sealedOwnAfter(seq: Long): List<Pair<Long, ByteArray>> = saved.entries
        .filter { it.lane == lane && it.seq > seq }
        .map { it.seq to provider.seal(entryKey, Json.encodeToString(it).encodeToByteArray(), aad(it.lane, it.seq)) }

    /** Takes in a peer's sealed entry; throws when it does not open under this calendar's keys. */
    @Synchronized
    fun ingest(lane: String, seq: Long, sealed: ByteArray) {
        // Replays at or below the cursor are ignored. Once a higher seq is taken in, lower ones
        // from that lane are ignored too, so peers' entries must arrive in seq order.
        if (seq <= cursor(lane)) return
        // The (lane, seq) associated data makes an entry open only at the position it was sealed
        // for.
        record(Json.decodeFromString(provider.open(entryKey, sealed, aad(lane, seq)).decodeToString()))
        save()
    }

    @Synchronized
    fun checkpoint() = SyncCheckpoint(saved.records.mapValues { it.value.toMap() }, saved.cursors.toMap())

    /** Resets to [checkpoint], then replays the kept entries it does not cover. */
    @Synchronized
    fun seed(checkpoint: SyncCheckpoint) {
        // The uncovered entries are picked out before [saved] is replaced; afterwards they would
        // be gone.
        val kept = saved.entries.filterNot { checkpoint.covers(it.lane, it.seq) }
        saved = Saved(
            records = checkpoint.records.mapValuesTo(mutableMapOf()) { it.value.toMutableMap() },
            cursors = checkpoint.covered.toMutableMap(),
        )
        // Replay goes through the same last-writer rule, so an entry older than a checkpoint value
        // does not override it. Each replayed entry is kept again and advances its lane's cursor.
        kept.forEach(::record)
        save()
    }

    /** Drops the entries [checkpoint] covers. */
    @Synchronized
    fun compactAgainst(checkpoint: SyncCheckpoint) {
        // Records stay as they are; only covered entries go, so [sealedOwnAfter] no longer returns
        // them.
        saved.entries.removeAll { checkpoint.covers(it.lane, it.seq) }
        save()
    }

    fun sharedEventSeries(): List<EventSeries> = state.eventSeries()

    private fun record(entry: Entry) {
        val fields = saved.records.getOrPut(entry.record) { mutableMapOf() }
        for ((name, value) in entry.fields) {
            val next = FieldValue(value, entry.at, entry.lane)
            val current = fields[name]
            // Time decides first, then the lane name. A write at 100 from lane "b" beats one at
            // 100 from "a". With equal time and lane, the later applied write wins.
            if (current == null || compareValuesBy(next, current, { it.at }, { it.lane }) >= 0) fields[name] = next
        }
        saved.entries += entry
        // `maxOf` keeps a replayed older entry from moving the cursor back.
        saved.cursors[entry.lane] = maxOf(cursor(entry.lane), entry.seq)
    }

    /**
     * Every save rewrites the whole state as one text.
     */
    private fun save() = laneStore.write(Json.encodeToString(saved))

    private fun aad(lane: String, seq: Long) = "$lane/$seq".encodeToByteArray()

    /**
     * Entries are sealed under a key derived from [keys], not under [keys] directly.
     */
    private fun entryKeyFor(keys: ByteArray) = provider.hmac(keys, "lane entries".encodeToByteArray())
}
