// Stand-in for the org.layeredencryption library's membership log (see Crypto.kt): a chain of
// signed add and remove entries, each signed by a member active before it.
package org.layeredencryption.membership

import org.layeredencryption.CryptoProvider
import org.layeredencryption.Frames
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.toHexString

class MembershipEntry(
    val added: Boolean,
    val deviceIdentity: DeviceIdentity,
    val signerPublicKey: ByteArray,
    val signature: ByteArray,
)

sealed interface MembershipVerification {
    /** [activeMembers] are hex signing keys. */
    data class Valid(val activeMembers: Set<String>) : MembershipVerification
    data class Invalid(val reason: String) : MembershipVerification
}

class MembershipLog(val entries: List<MembershipEntry>) {

    fun serialise(): ByteArray = Frames.pack(entries.map { entry ->
        Frames.pack(
            listOf(
                byteArrayOf(if (entry.added) 1 else 0),
                entry.deviceIdentity.signingPublicKey,
                entry.signerPublicKey,
                entry.signature,
            ),
        )
    })

    fun verify(provider: CryptoProvider): MembershipVerification {
        if (entries.isEmpty()) return MembershipVerification.Invalid("empty log")
        val active = mutableSetOf<String>()
        var previous = ByteArray(0)
        entries.forEachIndexed { index, entry ->
            val member = entry.deviceIdentity.signingPublicKey
            val signer = entry.signerPublicKey.toHexString()
            val allowed = if (index == 0) entry.added && signer == member.toHexString() else signer in active
            if (!allowed) return MembershipVerification.Invalid("entry $index has a signer that is not a member")
            if (!provider.verify(entry.signerPublicKey, signed(previous, entry.added, member), entry.signature)) {
                return MembershipVerification.Invalid("entry $index has a bad signature")
            }
            if (entry.added) active += member.toHexString() else active -= member.toHexString()
            previous = entry.signature
        }
        return MembershipVerification.Valid(active)
    }

    fun add(provider: CryptoProvider, signer: DeviceKeys, member: DeviceIdentity) =
        append(provider, signer, member, true)

    fun remove(provider: CryptoProvider, signer: DeviceKeys, member: DeviceIdentity) =
        append(provider, signer, member, false)

    private fun append(
        provider: CryptoProvider,
        signer: DeviceKeys,
        member: DeviceIdentity,
        added: Boolean,
    ): MembershipLog {
        val previous = entries.lastOrNull()?.signature ?: ByteArray(0)
        val signature = provider.sign(signer.signingPrivateKey, signed(previous, added, member.signingPublicKey))
        return MembershipLog(entries + MembershipEntry(added, member, signer.identity.signingPublicKey, signature))
    }

    companion object {
        fun genesis(provider: CryptoProvider, owner: DeviceKeys): MembershipLog =
            MembershipLog(emptyList()).add(provider, owner, owner.identity)

        fun deserialise(bytes: ByteArray): MembershipLog = MembershipLog(Frames.unpack(bytes).map {
            val (flag, member, signer, signature) = Frames.unpack(it)
            MembershipEntry(flag.single() == 1.toByte(), DeviceIdentity(member), signer, signature)
        })

        private fun signed(previous: ByteArray, added: Boolean, member: ByteArray) =
            previous + byteArrayOf(if (added) 1 else 0) + member
    }
}
