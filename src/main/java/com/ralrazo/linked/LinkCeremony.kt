package com.ralrazo.linked

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.link.SharingLinks
import com.ralrazo.sharing.relay.HandshakeIntermediary
import com.ralrazo.sharing.relay.LinkRendezvous
import com.ralrazo.sharing.relay.RelayChannelException
import com.ralrazo.sharing.relay.RelayChannelTimeout
import com.ralrazo.sharing.relay.RelayCodeRejected
import com.ralrazo.sharing.relay.RelayFrameChannel
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.relay.platformHandshakeIntermediary
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.DeviceIds
import com.ralrazo.sharing.sync.InstallIds
import com.ralrazo.sharing.webunlock.WebUnlock
import com.ralrazo.ui.screens.weblink.LinkFailure
import com.ralrazo.ui.screens.weblink.LinkUiState
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.layeredencryption.CryptoProvider
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.pairing.ContextId
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.pairing.PairingFerry
import org.layeredencryption.platformCryptoProvider
import org.layeredencryption.toHexString

/**
 * Links this client to a phone: joins the pairing ceremony over the relay,
 * has the user confirm the safety number, and saves the resulting pairing.
 */
class LinkCeremony(
  private val scope: CoroutineScope,
  private val store: SharedCalendarStore,
  private val vault: ClientVault,
  private val provider: CryptoProvider = platformCryptoProvider(),
  /** Install id left, sealed, at the rendezvous for the phone; null leaves none. */
  private val installId: String? = null,
) {

  var state: LinkUiState by mutableStateOf(LinkUiState.Connecting)
    private set

  /** Whether a received unlock key is stored in the vault so this client
   *  stays linked. */
  var keepLinked by mutableStateOf(true)

  /** The UI's answer to the displayed safety number. */
  private var safetyNumberAnswer: CompletableDeferred<Boolean>? = null

  private var running: Job? = null

  /** Incremented by every [start]: state writes from an older attempt
   *  are dropped. */
  private var attempts = 0

  fun start() {
    // A restart cancels the previous run and drops its pending safety-number answer, so a late tap
    // cannot confirm the new ceremony.
    running?.cancel()
    safetyNumberAnswer = null
    val attempt = ++attempts
    val code = PairingCode.generate(provider)
    val rendezvous = LinkRendezvous.forCode(provider, code.canonical)
    // No rendezvous can be derived for this code, so the relay is reported unreachable and no
    // coroutine is launched.
    if (rendezvous == null) {
      state = LinkUiState.Failed(LinkFailure.RelayUnreachable)
      return
    }
    // The link URL is shown before the relay is contacted so the phone can scan it while the
    // channel opens.
    state = LinkUiState.Waiting(linkUrlFor(code))
    running = scope.launch { run(attempt, code, rendezvous) }
  }

  fun onSafetyNumberChecked(matches: Boolean) {
    safetyNumberAnswer?.complete(matches)
  }

  /**
   * Only the newest attempt may change the UI, so an older coroutine that finishes after a restart
   * cannot overwrite the new attempt's state.
   */
  private fun show(attempt: Int, next: LinkUiState) {
    if (attempt == attempts) state = next
  }

  private suspend fun run(attempt: Int, code: PairingCode, rendezvous: String) {
    val intermediary = platformHandshakeIntermediary(relayBaseUrl(), rendezvous)
    if (intermediary == null) {
      show(attempt, LinkUiState.Failed(LinkFailure.RelayUnreachable))
      return
    }
    val channel = RelayFrameChannel(
      provider, intermediary, rendezvous, code.canonical,
      RelayFrameChannel.Role.JOINER, CODE_LIFETIME,
    )
    val outcome = runCatching { link(attempt, channel, intermediary, rendezvous, code) }
    channel.close()
    if (outcome.isFailure) {
      // Clear the frames this attempt wrote to the relay.
      runCatching { channel.clearOwnFrames() }
    }
    intermediary.close()
    outcome
      .onSuccess { linked ->
        if (attempt == attempts) ClientTimeline.linkCompleted("linked", "Link")
        // Only the current attempt saves its pairing.
        if (attempt == attempts) save(linked)
        show(attempt, LinkUiState.Linked)
      }
      .exceptionOrNull()?.let {
        // A cancelled attempt stops without showing a failure.
        if (it is CancellationException) throw it
        show(attempt, LinkUiState.Failed(failureFor(it)))
      }
  }

  private suspend fun link(
    attempt: Int,
    channel: RelayFrameChannel,
    intermediary: HandshakeIntermediary,
    rendezvous: String,
    code: PairingCode,
  ): Linked {
    val result = PairingFerry.runJoiner(
      channel, provider, store.deviceKeys(), code,
      confirm = { digits ->
        show(attempt, LinkUiState.Connecting)
        awaitSafetyNumber(attempt, digits)
      },
    )
    // Neither step fails the pairing: a missing unlock key only means
    // this client is not kept.
    leaveInstallId(intermediary, rendezvous, result.masterKey)
    // Runs after the install id is left, and waits at most UNLOCK_KEY_WAIT; a missing or
    // unreadable key returns null rather than failing.
    val unlockKey = collectUnlockKey(intermediary, rendezvous, result.masterKey)
    return Linked(result, unlockKey)
  }

  private suspend fun leaveInstallId(
    intermediary: HandshakeIntermediary,
    rendezvous: String,
    masterKey: ByteArray,
  ) {
    // With no install id configured nothing is written, and a failed put is only logged.
    val installId = installId ?: return
    runCatching {
      intermediary.put(
        "install-id",
        InstallIds.sealForLink(provider, masterKey, rendezvous, installId),
      )
    }.onFailure { SharingLog.w("Linking: could not leave the install id: ${it.message}") }
  }

  private suspend fun collectUnlockKey(
    intermediary: HandshakeIntermediary,
    rendezvous: String,
    masterKey: ByteArray,
  ): ByteArray? {
    // Bounded by UNLOCK_KEY_WAIT.
    val sealed = runCatching { intermediary.await("unlock-key", UNLOCK_KEY_WAIT) }.getOrNull()
    if (sealed == null) {
      SharingLog.w("Linking: the phone left no unlock key; this browser will not be kept")
      return null
    }
    // The sealed key is removed from the rendezvous once read; a failed delete is ignored because
    // the key was already received.
    runCatching { intermediary.delete("unlock-key") }
    return runCatching { WebUnlock.openFromLink(provider, masterKey, rendezvous, sealed) }
      .onFailure { SharingLog.e("Linking: the unlock key did not open", it) }
      .getOrNull()
  }

  private fun save(linked: Linked) {
    val result = linked.result
    // The vault is written only when the user chose to stay linked and the phone's unlock key
    // opened; the pairing itself is saved either way.
    if (keepLinked && linked.unlockKey != null) {
      vault.create(
        unlockKey = linked.unlockKey,
        deviceId = DeviceIds.fromPublicKey(store.deviceKeys().identity.signingPublicKey),
      )
    }
    val log = result.membershipLog
    val phone = newlyPairedMemberId(log)
    // An empty log, or no peer to pair with, saves nothing, yet the attempt is still shown as
    // linked.
    if (phone == null) {
      SharingLog.e("Linking: the ceremony produced a log with nobody in it to pair with")
      return
    }
    store.savePairing(
      contextId = ContextId.forCalendar(provider, log),
      masterKey = result.masterKey,
      membershipLog = log,
      peerDeviceId = phone,
      peerName = LinkedSyncRuntime.PHONE_NAME,
      calendarKeys = result.calendarKeys,
    )
    // The relay address is stored with the pairing so later sync uses the same server this link
    // went through.
    store.setRelayBaseUrl(relayBaseUrl())
    SharingLog.d("Linking: saved the pairing with phone ${phone.take(16)}")
  }

  /** The peer in the log's last entry: its signer when the entry adds this
   *  device, otherwise the device it adds. */
  private fun newlyPairedMemberId(log: MembershipLog): String? {
    val last = log.entries.lastOrNull() ?: return null
    val ownId = toHexString(store.deviceKeys().identity.signingPublicKey)
    val subject = toHexString(last.deviceIdentity.signingPublicKey)
    // When the last entry adds this device, the phone is the one that signed it; otherwise the
    // entry adds the phone itself.
    return if (subject == ownId) toHexString(last.signerPublicKey) else subject
  }

  /**
   * Suspends the ceremony until the UI answers; a false answer is handed to the pairing as a
   * rejection of the safety number.
   */
  private suspend fun awaitSafetyNumber(attempt: Int, digits: String): Boolean {
    val answer = CompletableDeferred<Boolean>()
    safetyNumberAnswer = answer
    show(attempt, LinkUiState.ConfirmSafetyNumber(digits))
    return answer.await()
  }

  /**
   * A timeout before the phone joined means the code went unused and is reported as expired; once
   * the ceremony began, the same timeout is an interruption. Any error not raised by the relay
   * channel is treated as a decline.
   */
  private fun failureFor(cause: Throwable): LinkFailure = when (cause) {
    is RelayChannelTimeout -> {
      if (cause.midCeremony) LinkFailure.Interrupted else LinkFailure.CodeExpired
    }
    is RelayCodeRejected -> LinkFailure.Declined
    is RelayChannelException -> LinkFailure.Interrupted
    else -> LinkFailure.Declined
  }

  private fun relayBaseUrl(): String = SyncServerChoice.defaultRelayUrl()

  /** [unlockKey] null when this client will not be kept. */
  private class Linked(
    val result: PairingFerry.PairingResult,
    val unlockKey: ByteArray?,
  )

  private companion object {
    /** How long the relay channel waits for the ceremony. */
    val CODE_LIFETIME = 10.minutes

    /** How long to wait for the phone to leave the unlock key. */
    val UNLOCK_KEY_WAIT = 60.seconds
  }
}

/** The browser link for [code], as the other end of the Link ceremony opens it. */
internal fun linkUrlFor(code: PairingCode): String = SharingLinks.browserLinkUrl(code)
