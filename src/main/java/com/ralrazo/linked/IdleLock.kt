package com.ralrazo.linked

import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/** Tracks the last user activity and waits for a stretch of idle time. */
object IdleLock {
    /**
     * Volatile so a mark written from one thread is seen by the waiting loop on another.
     */
    @Volatile
    private var lastActivity: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()

    fun noteActivity() {
        lastActivity = TimeSource.Monotonic.markNow()
    }

    /**
     * Resets the idle clock, then returns once [timeout] has passed with no activity, checking
     * every [tick].
     */
    suspend fun awaitIdle(timeout: Duration, tick: Duration = 30.seconds) {
        // Starting the clock here means the idle time is counted from this call, not from older
        // activity.
        lastActivity = TimeSource.Monotonic.markNow()
        // The mark is reread on every tick, so activity during the wait pushes the deadline out;
        // at worst the return comes one tick after the timeout.
        while (lastActivity.elapsedNow() < timeout) delay(tick)
    }
}
