/*
 * Holds a paired device's identity and calendar state. Key material goes to SecretStore, while
 * ids, the relay URL, member names, ack positions and the membership log go to string preferences.
 * savePairing writes everything a pairing produced. reconcileMembershipLog only accepts a verified
 * log that strictly extends the stored one, and it reports whether this device dropped out.
 * deviceKeys creates and stores signing keys on first call, so ownHex, syncEngine and the member
 * checks can all trigger key creation.
 */
package com.ralrazo.sharing.storage

import com.ralrazo.securestorage.SecretStore
import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.sync.DeviceIds
import com.ralrazo.sharing.sync.LaneStore
import com.ralrazo.sharing.sync.SyncEngine
import org.layeredencryption.CryptoProvider
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.membership.MembershipVerification
import org.layeredencryption.pairing.ContextId
import org.layeredencryption.toHexString

/** How far a lane has been pushed to the relay and confirmed by the peers. */
class AckLedger(private val preferences: SharingPreferences, lane: String) {
    /**
     * These keys are per lane; for example, lane "abc" uses "ack/abc/pushed" and "ack/abc/acked".
     */
    private val pushed = "ack/$lane/pushed"
    private val acked = "ack/$lane/acked"

    /**
     * An unset position reads as 0. Values are stored as decimal strings.
     */
    var pushedThrough: Long
        get() = preferences.get(pushed)?.toLong() ?: 0
        set(value) = preferences.set(pushed, "$value")

    var ackedThrough: Long
        get() = preferences.get(acked)?.toLong() ?: 0
        set(value) = preferences.set(acked, "$value")
}

/** The shared calendar this device is paired to: its keys in [secrets], the rest in [preferences]. */
class SharedCalendarStore(
    private val provider: CryptoProvider,
    private val secrets: SecretStore,
    private val preferences: SharingPreferences,
) {
    /**
     * excluded can only be true when adopted is true; a rejected log returns both false.
     */
    class Reconciliation(val adopted: Boolean, val excluded: Boolean)

    /** This device's signing keys, made on first use. */
    fun deviceKeys(): DeviceKeys {
        val public = secrets.get(SIGNING_PUBLIC)
        val private = secrets.get(SIGNING_PRIVATE)
        /**
         * Both halves must be present. If either is missing, a new pair is generated and
         * overwrites both.
         */
        if (public != null && private != null) return DeviceKeys(DeviceIdentity(public), private)
        return DeviceKeys.generate(provider).also {
            secrets.put(SIGNING_PUBLIC, it.identity.signingPublicKey)
            secrets.put(SIGNING_PRIVATE, it.signingPrivateKey)
        }
    }

    /**
     * This is null until savePairing stores the context id.
     */
    val calendarId: String? get() = preferences.get(CALENDAR_ID)

    val relayBaseUrl: String? get() = preferences.get(RELAY_URL)

    fun setRelayBaseUrl(url: String) = preferences.set(RELAY_URL, url)

    fun masterKey(): ByteArray? = secrets.get(MASTER_KEY)

    fun calendarKeys(): ByteArray? = secrets.get(CALENDAR_KEYS)

    /**
     * The log is kept in preferences as a Base64 string of its serialised bytes.
     */
    fun membershipLog(): MembershipLog? =
        preferences.get(MEMBERSHIP_LOG)?.let { MembershipLog.deserialise(SealedStore.decode(it)) }

    /**
     * Adopts [candidate] when it verifies and extends the stored log; excluded when it no longer
     * counts this device.
     */
    fun reconcileMembershipLog(candidate: MembershipLog): Reconciliation {
        val stored = membershipLog()?.entries.orEmpty()
        // The candidate must be strictly longer, with matching signatures at every stored
        // position. For example, a stored log of 3 entries and a candidate of 5 whose first 3
        // signatures match counts as extending. A candidate with the same 3 entries does not.
        val extends = candidate.entries.size > stored.size &&
            stored.indices.all { stored[it].signature.contentEquals(candidate.entries[it].signature) }
        // Any verification result other than Valid becomes null, and the log is then rejected.
        val verified = candidate.verify(provider) as? MembershipVerification.Valid
        if (!extends || verified == null) return Reconciliation(adopted = false, excluded = false)
        saveLog(candidate)
        // Exclusion is judged against the newly verified active members, using this device's hex
        // signing key.
        return Reconciliation(adopted = true, excluded = ownHex() !in verified.activeMembers)
    }

    /** The hex signing keys of the active members other than this device. */
    fun otherActiveMembers(): Set<String> =
        ((membershipLog()?.verify(provider) as? MembershipVerification.Valid)?.activeMembers ?: emptySet()) - ownHex()

    /** Member names by hex signing key. */
    fun memberNames(): Map<String, String> = preferences.entries()
        .filterKeys { it.startsWith(MEMBER_NAME) }.mapKeys { it.key.removePrefix(MEMBER_NAME) }

    /**
     * The calendar id is written last, so calendarId is only non-null after the keys, log and peer
     * name are stored.
     */
    fun savePairing(
        contextId: ContextId,
        masterKey: ByteArray,
        membershipLog: MembershipLog,
        peerDeviceId: String,
        peerName: String,
        calendarKeys: ByteArray,
    ) {
        secrets.put(MASTER_KEY, masterKey)
        secrets.put(CALENDAR_KEYS, calendarKeys)
        saveLog(membershipLog)
        // The name is keyed by peerDeviceId under the MEMBER_NAME prefix, which memberNames strips
        // back off.
        preferences.set(MEMBER_NAME + peerDeviceId, peerName)
        preferences.set(CALENDAR_ID, contextId.hex)
    }

    /**
     * Ledgers share these preferences, so two ledgers for the same lane read and write the same
     * values.
     */
    fun peerAckLedger(lane: String) = AckLedger(preferences, lane)

    /** The engine over [laneStore]; null without calendar keys. */
    fun syncEngine(laneStore: LaneStore): SyncEngine? = calendarKeys()?.let {
        // The engine's device id is derived from this device's signing public key, which is
        // created here if it does not exist yet.
        SyncEngine(provider, DeviceIds.fromPublicKey(deviceKeys().identity.signingPublicKey), it, laneStore)
    }

    private fun saveLog(log: MembershipLog) = preferences.set(MEMBERSHIP_LOG, SealedStore.encode(log.serialise()))

    private fun ownHex() = deviceKeys().identity.signingPublicKey.toHexString()

    private companion object {
        const val SIGNING_PUBLIC = "device-signing-public"
        const val SIGNING_PRIVATE = "device-signing-private"
        const val MASTER_KEY = "master-key"
        const val CALENDAR_KEYS = "calendar-keys"
        const val CALENDAR_ID = "calendar-id"
        const val RELAY_URL = "relay-url"
        const val MEMBERSHIP_LOG = "membership-log"
        // MEMBER_NAME is a prefix; each member's name is stored at this prefix plus an id.
        const val MEMBER_NAME = "member-name/"
    }
}
