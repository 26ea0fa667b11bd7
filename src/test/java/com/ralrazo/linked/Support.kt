package com.ralrazo.linked

import com.ralrazo.securestorage.SwappableSecretStore
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.SwappableSharingPreferences
import com.ralrazo.ui.screens.weblink.LinkUiState
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import org.layeredencryption.platformCryptoProvider
import stubs.PhoneStandIn
import stubs.RelayServer

/**
 * One provider for the whole test run, used by every client and ceremony below.
 */
val provider = platformCryptoProvider()

/** One relay for the test run; the client finds it through `relay.url`. */
val relay: RelayServer by lazy { RelayServer().start().also { System.setProperty("relay.url", it.url) } }

/** A client's stores over a vault folder, as the program builds them. */
internal class Client(dir: File) {
    val secrets = SwappableSecretStore()
    val preferences = SwappableSharingPreferences()
    val storage = FileStorage(dir)
    val vault = ClientVault(provider, storage, secrets, preferences)
    val store = SharedCalendarStore(provider, secrets, preferences)
}

/**
 * Polls [get] up to 400 times, 50 ms apart, so about 20 s plus the time the calls take. Null means
 * not yet, and running out fails the test.
 */
suspend fun <T : Any> eventually(what: String = "the wait", get: suspend () -> T?): T {
    repeat(400) {
        get()?.let { return it }
        delay(50)
    }
    fail("$what ran out")
}

/** Links a new client in [dir] to [phone], both confirming the same safety number. */
internal suspend fun CoroutineScope.linkedClient(dir: File, phone: PhoneStandIn): Client {
    val client = Client(dir)
    val ceremony = LinkCeremony(this, client.store, client.vault, provider)
    ceremony.start()
    var phoneDigits: String? = null
    // The cast throws unless start() has already left the ceremony in Waiting. The phone's
    // callback records the digits it was shown and accepts them.
    val phoneSide = async { phone.link((ceremony.state as LinkUiState.Waiting).url) { phoneDigits = it; true } }
    val asked = eventually { ceremony.state as? LinkUiState.ConfirmSafetyNumber }
    ceremony.onSafetyNumberChecked(true)
    phoneSide.await()
    eventually { ceremony.state.takeIf { it == LinkUiState.Linked } }
    // Both devices must have derived the same safety number.
    assertEquals(phoneDigits, asked.digits)
    return client
}
