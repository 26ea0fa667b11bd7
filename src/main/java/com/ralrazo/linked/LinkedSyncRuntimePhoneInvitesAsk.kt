package com.ralrazo.linked

/** Runs one sync pass when the phone invites are asked for. */
private suspend fun LinkedSyncRuntime.askPhoneInvites() {
    // No separate fetch: phone invites arrive through one ordinary sync pass.
    syncOnce()
}
