package com.ralrazo.sharing.webunlock

import com.ralrazo.sharing.Base64Bytes
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.layeredencryption.CryptoProvider
import org.layeredencryption.KeyPair
import org.layeredencryption.toHexString

/**
 * The keys of unlocking through the phone: the storage key wrapped under the phone's unlock key,
 * the one-time session that asks the phone for it, and the grant that answers.
 */
object WebUnlock {
    /**
     * The same label both derives the wrapping key and serves as associated data.
     */
    private val STORAGE = "storage-key".encodeToByteArray()

    /**
     * The storage key is sealed under a key derived from [unlockKey], never under [unlockKey]
     * itself.
     */
    fun wrapStorageKey(provider: CryptoProvider, unlockKey: ByteArray, storageKey: ByteArray): ByteArray =
        provider.seal(provider.hmac(unlockKey, STORAGE), storageKey, STORAGE)

    /** Throws when [unlockKey] is not the one [wrapped] was made with. */
    fun unwrapStorageKey(provider: CryptoProvider, unlockKey: ByteArray, wrapped: ByteArray): ByteArray =
        provider.open(provider.hmac(unlockKey, STORAGE), wrapped, STORAGE)

    /**
     * Sixteen random bytes give a 32-character hex id.
     */
    fun newSessionId(provider: CryptoProvider): String = provider.randomBytes(16).toHexString()

    fun oneTimeKeyPair(provider: CryptoProvider): KeyPair = provider.agreementKeyPair()

    /** The hash of the one-time public key, shown in the unlock URL. */
    fun commitment(provider: CryptoProvider, publicKey: ByteArray): String = provider.sha256(publicKey).toHexString()

    /**
     * Both sides derive the rendezvous from the session id alone, and each session gets its own.
     */
    fun sessionRendezvous(provider: CryptoProvider, sessionId: String): String =
        provider.sha256("unlock/$sessionId".encodeToByteArray()).toHexString()

    /** The phone's answer: its one-time public key and [unlockKey] sealed under their agreement. */
    fun sealGrant(
        provider: CryptoProvider,
        requesterPublicKey: ByteArray,
        sessionId: String,
        unlockKey: ByteArray,
    ): ByteArray {
        // A fresh key pair for each grant.
        val phone = provider.agreementKeyPair()
        // Mixing in the session id gives a different key for the same agreement under another
        // session.
        val key = grantKey(provider, provider.agree(phone.privateKey, requesterPublicKey), sessionId)
        // The session id is also the associated data, so the grant opens only for this session.
        val grant = Grant(phone.publicKey, provider.seal(key, unlockKey, sessionId.encodeToByteArray()))
        return Json.encodeToString(grant).encodeToByteArray()
    }

    /**
     * Throws when [privateKey] or [sessionId] does not match the grant.
     */
    fun openGrant(provider: CryptoProvider, privateKey: ByteArray, sessionId: String, grant: ByteArray): ByteArray {
        val decoded = Json.decodeFromString<Grant>(grant.decodeToString())
        val key = grantKey(provider, provider.agree(privateKey, decoded.publicKey), sessionId)
        return provider.open(key, decoded.sealed, sessionId.encodeToByteArray())
    }

    private fun grantKey(provider: CryptoProvider, agreed: ByteArray, sessionId: String) =
        provider.hmac(agreed, sessionId.encodeToByteArray())

    /** Seals [value] for the device linking at [rendezvous]. */
    fun sealForLink(provider: CryptoProvider, masterKey: ByteArray, rendezvous: String, value: ByteArray): ByteArray =
        provider.seal(linkKey(provider, masterKey, rendezvous), value, rendezvous.encodeToByteArray())

    fun openFromLink(provider: CryptoProvider, masterKey: ByteArray, rendezvous: String, sealed: ByteArray): ByteArray =
        provider.open(linkKey(provider, masterKey, rendezvous), sealed, rendezvous.encodeToByteArray())

    /**
     * Each rendezvous gets its own key from the same [masterKey].
     */
    private fun linkKey(provider: CryptoProvider, masterKey: ByteArray, rendezvous: String) =
        provider.hmac(masterKey, "link/$rendezvous".encodeToByteArray())

    /**
     * Both byte fields travel as Base64 inside JSON.
     */
    @Serializable
    private class Grant(
        @Serializable(with = Base64Bytes::class) val publicKey: ByteArray,
        @Serializable(with = Base64Bytes::class) val sealed: ByteArray,
    )
}

/** What the unlock session asks of the phone, left at the session's rendezvous. */
@Serializable
class UnlockRequest(
    val sessionId: String,
    val deviceId: String,
    @Serializable(with = Base64Bytes::class) val publicKey: ByteArray,
) {
    /**
     * JSON text in UTF-8.
     */
    fun encode(): ByteArray = Json.encodeToString(this).encodeToByteArray()

    companion object {
        fun decode(bytes: ByteArray): UnlockRequest = Json.decodeFromString(bytes.decodeToString())
    }
}
