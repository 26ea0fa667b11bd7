/*
 * Carries a pairing's frames through a relay rendezvous: each side writes its own numbered frames
 * and polls for the peer's next one. Every stored value is a tag followed by the frame, and the
 * tag is keyed from the code and rendezvous. A frame from a device with another code fails the
 * check and raises RelayCodeRejected. The send and receive counters are the only state, and they
 * pick which key comes next.
 */
package com.ralrazo.sharing.relay

import java.security.MessageDigest
import kotlin.time.Duration
import org.layeredencryption.CryptoProvider
import org.layeredencryption.pairing.FrameChannel

/**
 * The pairing's frames through a rendezvous: frame n of a role at `frame/<ROLE>/<n>`, each behind
 * an HMAC keyed from the code, so a device with another code is refused.
 */
class RelayFrameChannel(
    private val provider: CryptoProvider,
    private val intermediary: HandshakeIntermediary,
    rendezvous: String,
    code: String,
    private val role: Role,
    private val lifetime: Duration,
) : FrameChannel {
    /**
     * The enum name goes into both the key and the tag input; for example, the initiator's first
     * frame sits at "frame/INITIATOR/0".
     */
    enum class Role { INITIATOR, JOINER }

    /**
     * The rendezvous is part of the derivation input, so the same code at another rendezvous gives
     * a different key.
     */
    private val macKey = provider.hmac(code.encodeToByteArray(), "frames/$rendezvous".encodeToByteArray())
    private val peer = if (role == Role.INITIATOR) Role.JOINER else Role.INITIATOR
    /**
     * Each counter advances only after its put or check succeeds, so a failed call retries the
     * same index.
     */
    private var sent = 0
    private var received = 0
    private var closed = false

    override suspend fun send(frame: ByteArray) {
        if (closed) throw RelayChannelException("The channel is closed")
        intermediary.put("frame/$role/$sent", tag(role, sent, frame) + frame, lifetime)
        sent++
    }

    override suspend fun receive(): ByteArray {
        if (closed) throw RelayChannelException("The channel is closed")
        // The lifetime also serves as the wait limit. midCeremony is true once at least one peer
        // frame has been accepted.
        val data = intermediary.await("frame/$peer/$received", lifetime)
            ?: throw RelayChannelTimeout(midCeremony = received > 0)
        val frame = data.copyOfRange(TAG, data.size)
        // The tag covers the peer role and index, so a valid frame replayed under another index or
        // role is refused.
        if (!MessageDigest.isEqual(data.copyOf(TAG), tag(peer, received, frame))) throw RelayCodeRejected()
        received++
        return frame
    }

    /**
     * This only blocks further send and receive calls; frames already on the relay stay until
     * clearOwnFrames.
     */
    fun close() {
        closed = true
    }

    /** Deletes the frames this side wrote. */
    suspend fun clearOwnFrames() = repeat(sent) { intermediary.delete("frame/$role/$it") }

    /**
     * The MAC input is "<ROLE>/<index>/" followed by the frame bytes.
     */
    private fun tag(role: Role, index: Int, frame: ByteArray) =
        provider.hmac(macKey, "$role/$index/".encodeToByteArray() + frame)

    private companion object {
        const val TAG = 32
    }
}
