package com.ralrazo.sharing.link

import com.ralrazo.sharing.relay.SyncServerChoice
import org.layeredencryption.pairing.PairingCode

/** The links the phone opens; their values ride in the fragment, which is never sent to the relay. */
object SharingLinks {
    fun browserLinkUrl(code: PairingCode): String = "${SyncServerChoice.defaultRelayUrl()}/link#${code.canonical}"

    /**
     * The values go in unencoded, so they must not contain '&', '=' or '#'.
     */
    fun browserUnlockUrl(sessionId: String, commitment: String, deviceId: String): String =
        "${SyncServerChoice.defaultRelayUrl()}/unlock#session=$sessionId&commitment=$commitment&device=$deviceId"
}
