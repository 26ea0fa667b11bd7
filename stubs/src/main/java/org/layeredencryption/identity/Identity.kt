// Stand-in for the org.layeredencryption library's device identities (see Crypto.kt).
package org.layeredencryption.identity

import org.layeredencryption.CryptoProvider

/** The public side of a device: its Ed25519 signing key. */
class DeviceIdentity(val signingPublicKey: ByteArray)

class DeviceKeys(val identity: DeviceIdentity, val signingPrivateKey: ByteArray) {
    companion object {
        fun generate(provider: CryptoProvider): DeviceKeys =
            provider.signingKeyPair().let { DeviceKeys(DeviceIdentity(it.publicKey), it.privateKey) }
    }
}
