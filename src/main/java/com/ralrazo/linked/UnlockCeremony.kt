package com.ralrazo.linked

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.link.SharingLinks
import com.ralrazo.sharing.relay.platformHandshakeIntermediary
import com.ralrazo.sharing.webunlock.UnlockRequest
import com.ralrazo.sharing.webunlock.WebUnlock
import com.ralrazo.ui.screens.weblink.LinkUiState
import com.ralrazo.ui.screens.weblink.UnlockFailure
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.layeredencryption.CryptoProvider
import org.layeredencryption.KeyPair

/**
 * Unlocks this device's vault through a browser.
 *
 * Each attempt shows an unlock URL carrying a fresh session id, the
 * device id and a commitment to a one-time key pair, posts an unlock
 * request to the relay and waits for a grant that opens the vault.
 */
class UnlockCeremony(
    private val scope: CoroutineScope,
    private val vault: ClientVault,
    private val provider: CryptoProvider,
    private val relayBaseUrl: () -> String,
) {
    var state: LinkUiState by mutableStateOf(LinkUiState.Unlocking)
        private set

    private var running: Job? = null
    private var attempts = 0

    /**
     * Starts a new attempt with a fresh session and unlock URL,
     * cancelling any attempt still running.
     */
    fun start() {
        running?.cancel()
        attempts += 1
        // Each run keeps its own attempt number, so a cancelled or late run cannot overwrite the
        // state of a newer attempt.
        val attempt = attempts

        val deviceId = vault.deviceId
        // Without a device id no unlock URL can be built, so the attempt fails before any session
        // or key is made.
        if (deviceId == null) {
            state = LinkUiState.UnlockFailed(UnlockFailure.Refused)
            return
        }

        val sessionId = WebUnlock.newSessionId(provider)
        val oneTime = WebUnlock.oneTimeKeyPair(provider)
        val commitment = WebUnlock.commitment(provider, oneTime.publicKey)

        // The URL is shown before the relay work starts, so the browser step can begin at once.
        state = LinkUiState.Locked(SharingLinks.browserUnlockUrl(sessionId, commitment, deviceId))
        running = scope.launch { run(attempt, sessionId, oneTime, deviceId) }
    }

    // Only the latest attempt may update the state.
    private fun show(attempt: Int, next: LinkUiState) {
        if (attempt == attempts) state = next
    }

    private suspend fun run(
        attempt: Int,
        sessionId: String,
        oneTime: KeyPair,
        deviceId: String,
    ) {
        val rendezvous = WebUnlock.sessionRendezvous(provider, sessionId)
        val intermediary =
            platformHandshakeIntermediary(relayBaseUrl(), rendezvous) ?: run {
                show(attempt, LinkUiState.UnlockFailed(UnlockFailure.RelayUnreachable))
                return
            }

        try {
            intermediary.put(
                "unlock-request",
                UnlockRequest(sessionId, deviceId, oneTime.publicKey).encode(),
                REQUEST_LIFETIME,
            )

            // Wait for the grant for as long as the request lives.
            val grant = intermediary.await("grant", REQUEST_LIFETIME, 1.5.seconds)
            // Null means no grant came within REQUEST_LIFETIME; polling every 1.5 seconds over 10
            // minutes is at most about 400 checks.
            if (grant == null) {
                show(attempt, LinkUiState.UnlockFailed(UnlockFailure.Expired))
                return
            }

            // A grant arrived; show progress while it is opened.
            show(attempt, LinkUiState.Unlocking)

            // A grant that fails to open or parse becomes null, so it is reported as Refused
            // rather than falling into the relay-failure catch below.
            val unlockKey = runCatching { WebUnlock.openGrant(provider, oneTime.privateKey, sessionId, grant) }.getOrNull()
            if (unlockKey == null || !vault.unlock(unlockKey)) {
                SharingLog.e("Unlock: the grant did not open this vault")
                show(attempt, LinkUiState.UnlockFailed(UnlockFailure.Refused))
                return
            }
            // Clearing the mailbox is best-effort.
            runCatching { intermediary.clear() }
            ClientTimeline.linkCompleted("unlocked", "Unlock")
            show(attempt, LinkUiState.Unlocked)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            SharingLog.e("Unlock: could not reach the relay", failure)
            show(attempt, LinkUiState.UnlockFailed(UnlockFailure.RelayUnreachable))
        } finally {
            // Runs on every outcome, including cancellation, so the one-time private key is zeroed
            // once the attempt ends; each start() makes a new pair, so it is never needed again.
            oneTime.privateKey.fill(0)
            intermediary.close()
        }
    }

    private companion object {
        /**
         * Used both as the request's lifetime on the relay and as the wait for the grant.
         */
        val REQUEST_LIFETIME = 10.minutes
    }
}
