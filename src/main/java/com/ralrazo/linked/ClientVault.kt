package com.ralrazo.linked

import com.ralrazo.notes.NotesBlob
import com.ralrazo.securestorage.SwappableSecretStore
import com.ralrazo.sharing.snapshot.SealedSnapshotKeeper
import com.ralrazo.sharing.snapshot.SnapshotKeeper
import com.ralrazo.sharing.storage.SwappableSharingPreferences
import com.ralrazo.sharing.storage.sealed.KeyValueStorage
import com.ralrazo.sharing.storage.sealed.SealedLaneStore
import com.ralrazo.sharing.storage.sealed.SealedSecretStore
import com.ralrazo.sharing.storage.sealed.SealedSharingPreferences
import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.storage.sealed.copyInto
import com.ralrazo.sharing.sync.LaneStore
import com.ralrazo.sharing.webunlock.WebUnlock
import org.layeredencryption.CryptoProvider

/**
 * The client's encrypted store: one root key opens a [SealedStore]
 * holding every secret and preference, the lanes, snapshots and notes.
 *
 * Unlocking installs the sealed stores into the swappable stores, and
 * locking resets them, so the rest of the application code stays
 * unchanged. The root key is wrapped under an unlock key through
 * [WebUnlock].
 */
class ClientVault(
    private val provider: CryptoProvider,
    private val storage: KeyValueStorage,
    private val secrets: SwappableSecretStore,
    private val preferences: SwappableSharingPreferences
) {
    private var rootKey: ByteArray? = null

    /** Whether a wrapped root key is stored: later visits unlock instead of setting up. */
    val exists: Boolean get() = storage.get(WRAPPED_ROOT) != null

    val isUnlocked: Boolean get() = rootKey != null

    /** The device identity stored when the vault was created. */
    val deviceId: String? get() = storage.get(DEVICE_ID)

    /** First unlock: wrap a fresh root under [unlockKey] and open it. */
    fun create(unlockKey: ByteArray, deviceId: String) {
        // The root is random and independent of the unlock key, so changing the unlock key means
        // rewrapping only these 32 bytes.
        val root = provider.randomBytes(32)
        storage.set(
            WRAPPED_ROOT,
            SealedStore.encode(WebUnlock.wrapStorageKey(provider, unlockKey, root))
        )
        // The device id is stored as is, next to the wrapped root, so it can be read while the
        // vault is locked.
        storage.set(DEVICE_ID, deviceId)
        open(root, migrateMemory = true)
    }

    /** Later unlocks: recover the root with [unlockKey]. False when the key is wrong. */
    fun unlock(unlockKey: ByteArray): Boolean {
        // With no wrapped root stored there is nothing to unlock, so this also returns false.
        val wrapped = storage.get(WRAPPED_ROOT)?.let(SealedStore::decode) ?: return false
        // A wrong key surfaces as an exception from unwrapping; it is turned into false, and the
        // vault stays locked.
        val root = runCatching { WebUnlock.unwrapStorageKey(provider, unlockKey, wrapped) }
            .getOrNull() ?: return false
        open(root, migrateMemory = false)
        return true
    }

    /**
     * Open the vault with a known root key. Returns false when this
     * browser has no vault yet.
     */
    fun openWithRootKey(rootKey: ByteArray): Boolean {
        if (!exists) return false
        // The caller keeps its own array; the vault holds a copy, which lock() zeroes without
        // touching the caller's bytes.
        val key = rootKey.copyOf()
        open(key, migrateMemory = false)
        return true
    }

    /** A copy of the root key, or null while locked. */
    fun rootKeyCopy(): ByteArray? = rootKey?.copyOf()

    private fun open(root: ByteArray, migrateMemory: Boolean) {
        rootKey = root
        val secretBacking = SealedSecretStore(sealed(root))
        val preferenceBacking = SealedSharingPreferences(sealed(root))
        // Only a freshly created vault takes over the in-memory entries; an existing vault already
        // holds its own, and copying would overwrite them.
        if (migrateMemory) {
            // Everything held in memory so far moves into the vault.
            for ((alias, value) in secrets.inMemoryEntries()) {
                secretBacking.put(alias, value)
            }
            copyInto(preferences.backing, preferenceBacking)
        }
        // The backings are swapped only after migration, so no write lands in the sealed stores
        // while they are half filled.
        secrets.backing = secretBacking
        preferences.backing = preferenceBacking
    }

    /** The lane store for [calendarId] in this vault. */
    fun laneStore(calendarId: String): LaneStore =
        SealedLaneStore.load(calendarId, sealed(rootKey ?: error("The vault is locked")))

    /** Encrypted storage for snapshots. */
    fun snapshotKeeper(): SnapshotKeeper =
        SealedSnapshotKeeper(sealed(rootKey ?: error("The vault is locked")))

    /**
     * The Notes page's storage is one entry in the vault's encrypted
     * store. Reading before the vault opens finds nothing, and writing
     * then is a no-op.
     */
    fun notesBlob(): NotesBlob = object : NotesBlob {
        // Each call builds a sealed store from the current root, so a blob handed out earlier
        // follows later lock and unlock.
        override fun read(): String? =
            rootKey?.let { sealed(it).get(NOTES)?.decodeToString() }

        override fun write(text: String) {
            rootKey?.let { sealed(it).put(NOTES, text.encodeToByteArray()) }
        }
    }

    /** Drop back to the in-memory stores, wiping the decrypted root key. */
    fun lock() {
        // Zeroing first clears the array that the sealed stores were built from, not only this
        // reference.
        rootKey?.fill(0)
        rootKey = null
        secrets.reset()
        preferences.reset()
    }

    /** Wipe the vault and its wrapped key entirely; the next visit sets up anew. */
    fun forget() {
        // Locking first means no sealed store keeps writing entries after they are wiped.
        lock()
        // The wrapped root is removed after the namespace, so exists stays true until the data is
        // gone.
        SealedStore.wipe(storage, NAMESPACE)
        storage.remove(WRAPPED_ROOT)
        storage.remove(DEVICE_ID)
    }

    private fun sealed(root: ByteArray) = SealedStore(provider, root, storage, NAMESPACE)

    companion object {
        private const val NAMESPACE = "calendite/vault"
        private const val WRAPPED_ROOT = "calendite/vault-root"
        private const val DEVICE_ID = "calendite/vault-device"
        private const val NOTES = "notes"
    }
}
