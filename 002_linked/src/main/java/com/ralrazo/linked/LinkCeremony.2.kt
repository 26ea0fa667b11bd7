package com.ralrazo.linked

import com.ralrazo.sharing.link.SharingLinks
import org.layeredencryption.pairing.PairingCode

/** The browser link for [code], as the other end of the Link ceremony opens it. */
internal fun linkUrlFor(code: PairingCode): String = SharingLinks.browserLinkUrl(code)
