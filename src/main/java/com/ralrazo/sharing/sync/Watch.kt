package com.ralrazo.sharing.sync

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventSeries
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDate

/** Ticks whenever the partner's events change. */
object PartnerEventsWatch {
    /**
     * A StateFlow passes on only new values, so a counter makes every change distinct. Collectors
     * may still miss intermediate ticks.
     */
    private val ticks = MutableStateFlow(0)
    val changes: StateFlow<Int> get() = ticks

    /**
     * `update` retries until its increment applies, so concurrent calls each count.
     */
    fun changed() = ticks.update { it + 1 }
}

/** A structured trace line for each step of linking and syncing. */
object SharingTrace {
    fun link(
        phase: String,
        edge: String? = null,
        summary: String? = null,
        outcome: String? = null,
        attempts: Int? = null,
        size: Int? = null,
        at: Long,
    ) {
        // Null fields are left out. With edge "a" and size 3, the text is " edge=a size=3".
        val fields = listOf(
            "edge" to edge, "summary" to summary, "outcome" to outcome, "attempts" to attempts, "size" to size,
        ).filter { it.second != null }.joinToString("") { " ${it.first}=${it.second}" }
        Logger.debug(LogTags.WEB_CLIENT, "Trace $phase at=$at$fields", "SharingTrace")
    }
}

object EventDump {
    fun describe(event: EventSeries): List<String> =
        listOf("${event.id} ${event.date} \"${event.title}\" category=${event.category} owner=${event.owner?.name}")
}

/** The dates each category falls on, over the calendar's events and the synced ones. */
class SyncedCategoryDates(private val events: () -> List<EventSeries>) : (String) -> Set<LocalDate> {
    /**
     * Readers on other threads see the map [refresh] swaps in, which is replaced whole and never
     * changed in place.
     */
    @Volatile
    private var dates: Map<String, Set<LocalDate>> = emptyMap()

    override fun invoke(category: String): Set<LocalDate> = dates[category].orEmpty()

    /** Recomputes from [state]; true when any category's dates moved. */
    fun refresh(state: SyncState): Boolean {
        // Events without a category are skipped. The calendar's dates and the synced dates merge
        // into sets, so a shared date counts once.
        val next = (events() + state.eventSeries()).filter { it.category != null }
            .groupBy({ it.category!! }, { it.date }).mapValues { it.value.toSet() }
        // Sets compare by content, so the same dates in another order do not count as a change.
        val changed = next != dates
        dates = next
        return changed
    }
}

/** A request that the phone accept or decline the invitation [inviteId]. */
data class InviteRequest(val id: String, val inviteId: String, val accept: Boolean, val at: Long)
