// Stand-in for the org.layeredencryption library, which no registry serves: real cryptography
// written from its callers over the JDK alone (Ed25519, X25519, AES-256-GCM, HMAC-SHA256, SHA-256).
package org.layeredencryption

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The primitives the calendar's protocols are built from. Keys are the JDK's encoded forms. */
interface CryptoProvider {
    fun randomBytes(size: Int): ByteArray
    fun sha256(data: ByteArray): ByteArray
    fun hmac(key: ByteArray, data: ByteArray): ByteArray

    /** AES-256-GCM under a 32-byte [key]: nonce ‖ ciphertext. */
    fun seal(key: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray

    /** Opens what [seal] made; throws when the key, the data or [aad] differ. */
    fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray
    fun signingKeyPair(): KeyPair
    fun sign(privateKey: ByteArray, message: ByteArray): ByteArray
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean
    fun agreementKeyPair(): KeyPair
    fun agree(privateKey: ByteArray, publicKey: ByteArray): ByteArray
}

class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray)

fun platformCryptoProvider(): CryptoProvider = JdkCryptoProvider

fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

@JvmName("hexOf")
fun toHexString(bytes: ByteArray): String = bytes.toHexString()

private object JdkCryptoProvider : CryptoProvider {
    private const val NONCE = 12
    private val random = SecureRandom()

    override fun randomBytes(size: Int) = ByteArray(size).also(random::nextBytes)

    override fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    override fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    override fun seal(key: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        val nonce = randomBytes(NONCE)
        return nonce + gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plaintext)
    }

    override fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, sealed.copyOf(NONCE), aad).doFinal(sealed, NONCE, sealed.size - NONCE)

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }

    override fun signingKeyPair() = generate("Ed25519")

    override fun sign(privateKey: ByteArray, message: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run {
            initSign(KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(privateKey)))
            update(message)
            sign()
        }

    override fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = runCatching {
        Signature.getInstance("Ed25519").run {
            initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(publicKey)))
            update(message)
            verify(signature)
        }
    }.getOrDefault(false)

    override fun agreementKeyPair() = generate("X25519")

    override fun agree(privateKey: ByteArray, publicKey: ByteArray): ByteArray =
        KeyAgreement.getInstance("X25519").run {
            val factory = KeyFactory.getInstance("X25519")
            init(factory.generatePrivate(PKCS8EncodedKeySpec(privateKey)))
            doPhase(factory.generatePublic(X509EncodedKeySpec(publicKey)), true)
            generateSecret()
        }

    private fun generate(algorithm: String) =
        KeyPairGenerator.getInstance(algorithm).generateKeyPair().let { KeyPair(it.public.encoded, it.private.encoded) }
}

/** A frame of byte strings as JSON with Base64 items, for the library's own wire formats. */
internal object Frames {
    fun pack(parts: List<ByteArray>): ByteArray =
        kotlinx.serialization.json.Json.encodeToString(parts.map { java.util.Base64.getEncoder().encodeToString(it) })
            .encodeToByteArray()

    fun unpack(frame: ByteArray): List<ByteArray> =
        kotlinx.serialization.json.Json.decodeFromString<List<String>>(frame.decodeToString())
            .map { java.util.Base64.getDecoder().decode(it) }
}
