// Stand-in for the org.layeredencryption library's pairing (see Crypto.kt): a code-bound X25519
// handshake with a safety number both users confirm, after which the initiator hands the joiner
// the calendar's keys and a membership log that counts it.
package org.layeredencryption.pairing

import org.layeredencryption.CryptoProvider
import org.layeredencryption.Frames
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.membership.MembershipVerification
import org.layeredencryption.toHexString

/** A one-time code such as 1234-5678-9012. */
class PairingCode(val canonical: String) {
    companion object {
        fun generate(provider: CryptoProvider): PairingCode =
            PairingCode(
                provider.randomBytes(12).map { (it.toInt() and 0xff) % 10 }.chunked(4)
                    .joinToString("-") { it.joinToString("") },
            )
    }
}

/** Names a calendar: the hash of its membership log's first entry. */
class ContextId(val bytes: ByteArray) {
    val hex: String get() = bytes.toHexString()

    companion object {
        fun forCalendar(provider: CryptoProvider, log: MembershipLog): ContextId =
            ContextId(provider.sha256(log.entries.first().signature))
    }
}

/** Carries the ceremony's frames between the two devices. */
interface FrameChannel {
    suspend fun send(frame: ByteArray)
    suspend fun receive(): ByteArray
}

object PairingFerry {
    class PairingResult(val masterKey: ByteArray, val membershipLog: MembershipLog, val calendarKeys: ByteArray)

    private val NO = "no".encodeToByteArray()
    private val YES = "yes".encodeToByteArray()

    /** The joining device's side; throws when either side refuses the safety number. */
    suspend fun runJoiner(
        channel: FrameChannel,
        provider: CryptoProvider,
        deviceKeys: DeviceKeys,
        code: PairingCode,
        confirm: suspend (digits: String) -> Boolean,
    ): PairingResult {
        val shared = handshake(channel, provider, deviceKeys, code, initiator = false)
        val agreed = confirm(shared.digits)
        channel.send(if (agreed) YES else NO)
        check(agreed) { "The safety number was refused here" }
        val answer = channel.receive()
        check(!answer.contentEquals(NO)) { "The safety number was refused on the other device" }
        val (masterKey, calendarKeys, serialised) = Frames.unpack(provider.open(shared.key, answer, shared.transcript))
        val log = MembershipLog.deserialise(serialised)
        val verified = log.verify(provider)
        check(
            verified is MembershipVerification.Valid &&
                deviceKeys.identity.signingPublicKey.toHexString() in verified.activeMembers,
        ) {
            "The membership log does not count this device"
        }
        return PairingResult(masterKey, log, calendarKeys)
    }

    /** The inviting device's side; returns [log] with the joiner added. */
    suspend fun runInitiator(
        channel: FrameChannel,
        provider: CryptoProvider,
        deviceKeys: DeviceKeys,
        code: PairingCode,
        log: MembershipLog,
        masterKey: ByteArray,
        calendarKeys: ByteArray,
        confirm: suspend (digits: String) -> Boolean,
    ): MembershipLog {
        val shared = handshake(channel, provider, deviceKeys, code, initiator = true)
        val agreed = confirm(shared.digits)
        val joinerAgreed = channel.receive().contentEquals(YES)
        if (!agreed) channel.send(NO)
        check(agreed && joinerAgreed) { "The safety number was refused" }
        val joined = log.add(provider, deviceKeys, DeviceIdentity(shared.peerSigningKey))
        channel.send(
            provider.seal(
                shared.key,
                Frames.pack(listOf(masterKey, calendarKeys, joined.serialise())),
                shared.transcript,
            ),
        )
        return joined
    }

    private class Shared(
        val key: ByteArray,
        val digits: String,
        val transcript: ByteArray,
        val peerSigningKey: ByteArray,
    )

    private suspend fun handshake(
        channel: FrameChannel,
        provider: CryptoProvider,
        deviceKeys: DeviceKeys,
        code: PairingCode,
        initiator: Boolean,
    ): Shared {
        val agreement = provider.agreementKeyPair()
        val hello = Frames.pack(listOf(deviceKeys.identity.signingPublicKey, agreement.publicKey))
        channel.send(hello)
        val peerHello = channel.receive()
        val (peerSigning, peerAgreement) = Frames.unpack(peerHello)
        val transcript = code.canonical.encodeToByteArray() +
            if (initiator) hello + peerHello else peerHello + hello
        val key = provider.hmac(provider.agree(agreement.privateKey, peerAgreement), transcript)
        val number = provider.hmac(key, "safety number".encodeToByteArray())
            .take(4).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) } % 1_000_000
        return Shared(key, number.toString().padStart(6, '0'), transcript, peerSigning)
    }
}
