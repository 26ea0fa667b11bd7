package com.ralrazo.linked

import com.ralrazo.data.EventRepository
import com.ralrazo.sharing.SharingLog
import kotlinx.datetime.LocalDate

/** Runs [run] against the local store for [today]; a failure is logged, not propagated. */
private suspend fun LinkedSyncRuntime.checkNotesWindow(
    today: LocalDate,
    run: suspend (EventRepository, LocalDate) -> Unit,
) {
    // [run] always gets this runtime's local store; any thrown exception is logged once, then the
    // caller continues normally.
    runCatching { run(local, today) }
        .onFailure { SharingLog.e("Notes window failed", it) }
}
