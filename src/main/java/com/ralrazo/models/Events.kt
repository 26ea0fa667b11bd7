package com.ralrazo.models

import kotlinx.datetime.LocalDate

/** Who an event belongs to; [isPartner] for the linked phone. */
data class EventOwner(val deviceId: String, val name: String, val isPartner: Boolean)

/**
 * [id] also names the event's note: the file `<id>.md` and the record `note/<id>`.
 */
data class EventSeries(
    val id: String,
    val title: String,
    val date: LocalDate,
    val category: String?,
    val owner: EventOwner?,
)
