/*
 * Seals string-keyed byte maps into single storage entries and layers secrets, preferences and
 * lane text on top. Each namespace is one storage entry holding the sealed JSON of a whole map
 * whose values are Base64 strings. Every get opens the whole map. Every put reads it, adds one key
 * and seals it again. The key is derived from the root key per namespace, and the namespace also
 * serves as associated data.
 */
package com.ralrazo.sharing.storage.sealed

import com.ralrazo.securestorage.SecretStore
import com.ralrazo.sharing.storage.SharingPreferences
import com.ralrazo.sharing.sync.LaneStore
import java.util.Base64
import kotlinx.serialization.json.Json
import org.layeredencryption.CryptoProvider

/** Plain string storage, such as a directory of files. */
interface KeyValueStorage {
    fun get(key: String): String?
    fun set(key: String, value: String)
    fun remove(key: String)
}

/**
 * One sealed map per [namespace], kept in one [storage] entry and opened only with the
 * [rootKey] it was sealed under.
 */
class SealedStore(
    private val provider: CryptoProvider,
    private val rootKey: ByteArray,
    private val storage: KeyValueStorage,
    private val namespace: String,
) {
    /**
     * Because the namespace is the associated data, a blob copied into another namespace's entry
     * fails to open.
     */
    private val aad = namespace.encodeToByteArray()

    /** Derived from [rootKey] on each use, so zeroing the root shuts this store too. */
    private val key: ByteArray get() = provider.hmac(rootKey, "sealed/$namespace".encodeToByteArray())

    fun get(key: String): ByteArray? = read()[key]?.let(::decode)

    fun put(key: String, value: ByteArray) {
        // This is a read-modify-write of the whole map: an existing key is replaced and all other
        // keys are kept.
        val plaintext = Json.encodeToString(read() + (key to encode(value))).encodeToByteArray()
        storage.set(namespace, encode(provider.seal(this.key, plaintext, aad)))
    }

    /**
     * A missing storage entry reads as an empty map rather than an error.
     */
    private fun read(): Map<String, String> = storage.get(namespace)?.let {
        Json.decodeFromString<Map<String, String>>(provider.open(key, decode(it), aad).decodeToString())
    } ?: emptyMap()

    companion object {
        fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)

        // This removes the whole namespace entry, and with it every key sealed there.
        fun wipe(storage: KeyValueStorage, namespace: String) = storage.remove(namespace)
    }
}

class SealedSecretStore(private val sealed: SealedStore) : SecretStore {
    /**
     * The "secret/" prefix keeps aliases apart from other keys in the same map; for example,
     * "master-key" is stored as "secret/master-key".
     */
    override fun get(alias: String) = sealed.get("secret/$alias")

    override fun put(alias: String, value: ByteArray) = sealed.put("secret/$alias", value)
}

/** All preferences as one JSON map in the sealed store. */
class SealedSharingPreferences(private val sealed: SealedStore) : SharingPreferences {
    override fun get(key: String) = entries()[key]

    /**
     * All preferences live as one JSON map under the single sealed key "preferences", so each set
     * rewrites all of them.
     */
    override fun set(key: String, value: String?) {
        val next = if (value == null) entries() - key else entries() + (key to value)
        sealed.put(PREFERENCES, Json.encodeToString(next).encodeToByteArray())
    }

    override fun entries(): Map<String, String> =
        sealed.get(PREFERENCES)?.let { Json.decodeFromString<Map<String, String>>(it.decodeToString()) } ?: emptyMap()

    private companion object {
        const val PREFERENCES = "preferences"
    }
}

fun copyInto(from: SharingPreferences, to: SharingPreferences) {
    // This only adds or overwrites: keys present in `to` but not in `from` stay as they were.
    for ((key, value) in from.entries()) to.set(key, value)
}

object SealedLaneStore {
    /**
     * Each calendar's lane text is stored under "lanes/<calendarId>"; read gives null until the
     * first write.
     */
    fun load(calendarId: String, sealed: SealedStore): LaneStore = object : LaneStore {
        override fun read() = sealed.get("lanes/$calendarId")?.decodeToString()

        override fun write(text: String) = sealed.put("lanes/$calendarId", text.encodeToByteArray())
    }
}
