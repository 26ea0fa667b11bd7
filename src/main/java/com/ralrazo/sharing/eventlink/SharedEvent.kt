package com.ralrazo.sharing.eventlink

import kotlinx.datetime.LocalDate

/** An invitation to an event, as the phone received it [from] someone. */
data class SharedEvent(val id: String, val title: String, val date: LocalDate, val from: String)
