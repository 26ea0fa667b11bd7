package com.ralrazo.sharing.sync

import com.ralrazo.sharing.webunlock.WebUnlock
import java.security.MessageDigest
import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHexString

/**
 * Sixteen bytes give a 32-character hex id.
 */
object DeviceIds {
    /** A device's id: the first 16 bytes of its signing key's hash, in hex. */
    fun fromPublicKey(publicKey: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(publicKey).copyOf(16).toHexString()
}

object InstallIds {
    /** Seals this install's id for the phone at the link's rendezvous. */
    fun sealForLink(provider: CryptoProvider, masterKey: ByteArray, rendezvous: String, installId: String): ByteArray =
        WebUnlock.sealForLink(provider, masterKey, rendezvous, installId.encodeToByteArray())
}

/** How a device describes itself to the others. */
data class DeviceInfo(val name: String)

/** The `device/<deviceId>` records: a device's description, when it was seen, and lock requests. */
object DeviceRecords {
    class Record(val info: DeviceInfo?, val lockRequestedAtMillis: Long?)

    /**
     * The record id is the `device/` prefix followed by the device id.
     */
    fun recordId(deviceId: String) = "device/$deviceId"

    fun read(state: SyncState, deviceId: String): Record? = state.record(recordId(deviceId))?.let {
        // A record without `name` gives null info, and a `lockRequestedAt` that is not a whole
        // number reads as no request.
        Record(it["name"]?.let(::DeviceInfo), it["lockRequestedAt"]?.toLongOrNull())
    }

    fun infoFields(info: DeviceInfo) = mapOf("name" to info.name)

    /**
     * Record fields are strings, so the time is kept as decimal text. [read] does not return it.
     */
    fun seenFields(atMillis: Long) = mapOf("seenAt" to "$atMillis")

    /** What the phone writes to ask a device to lock. */
    fun lockRequestFields(atMillis: Long) = mapOf("lockRequestedAt" to "$atMillis")
}
