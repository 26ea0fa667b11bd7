package com.ralrazo.linked

import kotlin.time.Clock

/**
 * Wall-clock milliseconds since the Unix epoch; jumps if system time changes.
 */
internal fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
