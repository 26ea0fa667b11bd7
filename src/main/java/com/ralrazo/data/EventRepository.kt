package com.ralrazo.data

import com.ralrazo.models.EventSeries
import kotlinx.datetime.LocalDate

interface EventRepository {
    fun getAllRawEvents(): List<EventSeries>
}

/** The calendar's events, held in memory. */
class InMemoryEventRepository : EventRepository {
    /**
     * Insertion-ordered, so events come back in the order first saved. Replacing an existing id
     * keeps that event's original place.
     */
    private val events = linkedMapOf<String, EventSeries>()

    var setupCompleted = false
        private set

    /** The app's defaults, as the phone last shared them. */
    var appDefaults: Map<String, String> = emptyMap()

    fun setSetupCompleted(completed: Boolean) {
        setupCompleted = completed
    }

    /**
     * Returns a copy, so callers can iterate it while another thread saves or deletes.
     */
    @Synchronized
    override fun getAllRawEvents(): List<EventSeries> = events.values.toList()

    /** Adds [event] or replaces the one with its id. */
    @Synchronized
    fun save(event: EventSeries) {
        events[event.id] = event
    }

    @Synchronized
    fun delete(id: String) {
        events.remove(id)
    }
}

/** Where recurring rules read the dates a category falls on. */
object CoreRuleOccurrenceExpander {
    /**
     * Read from other threads. Null means no provider is set.
     */
    @Volatile
    var categoryDateProvider: ((category: String) -> Set<LocalDate>)? = null
}
