/*
 * Passes every notes event a flow emits to checkNotes on the runtime's repository, in emission
 * order.
 */
package com.ralrazo.linked

import com.ralrazo.notes.NotesEvent
import kotlinx.coroutines.flow.FlowCollector

private class NotesEventCollector(
    private val runtime: LinkedSyncRuntime,
) : FlowCollector<NotesEvent> {
    override suspend fun emit(value: NotesEvent) {
        runtime.repository.checkNotes(value)
    }
}
