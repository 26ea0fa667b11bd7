package com.ralrazo.ui.shell

/** Whether the phone's calendar is here yet. */
enum class CalendarArrival { Waiting, Here, Quiet }
