package com.ralrazo.linked

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.sharing.sync.SharingTrace
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * A per-page stopwatch. Every entry reports how long the page has
 * been running (monotonic: wall-clock jumps cannot make it go
 * backwards) and how long since the link completed.
 */
object ClientTimeline {

    private val pageOpened = TimeSource.Monotonic.markNow()
    private var linked: TimeMark? = null

    /**
     * Capture the monotonic mark and the wall clock at once, so an entry
     * can be recorded later with the time it actually happened.
     */
    fun now(): Moment = Moment(
        TimeSource.Monotonic.markNow(),
        Clock.System.now().toEpochMilliseconds()
    )

    fun linkCompleted(phase: String, how: String) {
        // A later call replaces the mark, so link+ offsets always count from the most recent
        // completion.
        linked = TimeSource.Monotonic.markNow()
        step(phase, "$how complete; waiting for the phone's events starts now")
    }

    fun step(
        phase: String,
        what: String,
        state: String? = null,
        detail: String? = null,
        outcome: String? = null,
        attempt: Int? = null,
        size: Int? = null,
        started: Moment = now()
    ) {
        // The trace gets the wall-clock time of capture, while the debug line also gets monotonic
        // offsets from the same moment.
        SharingTrace.link(
            phase,
            edge = state,
            summary = detail,
            outcome = outcome,
            attempts = attempt,
            size = size,
            at = started.epochMillis
        )
        mark(what, started)
    }

    /**
     * A monotonic timestamp plus its wall-clock counterpart, captured
     * in one step so [mark] can age an entry on both axes alike.
     */
    class Moment internal constructor(
        internal val mark: TimeMark,
        internal val epochMillis: Long
    ) {
        fun elapsedNow(): Duration = mark.elapsedNow()
    }

    fun mark(what: String, at: Moment = now()) {
        val ago = at.mark.elapsedNow()
        // Keeps only the time-of-day part of the ISO instant, up to milliseconds, such as
        // 14:03:22.517.
        val wall = Instant.fromEpochMilliseconds(at.epochMillis)
            .toString()
            .substringAfter('T')
            .take(12)
        // Subtracting how long ago the entry was captured dates it at its capture time, not at
        // logging time; an entry captured 40 ms ago on a page open for 1000 ms logs page+960 ms.
        val page = (pageOpened.elapsedNow() - ago).inWholeMilliseconds
        // Before any link completes this is empty, so the entry shows only the page offset.
        val sinceLink = linked
            ?.let { " link+${(it.elapsedNow() - ago).inWholeMilliseconds} ms" }
            .orEmpty()
        Logger.debug(
            LogTags.WEB_CLIENT,
            "Timeline $wall UTC page+${page} ms$sinceLink: $what",
            "Timeline"
        )
    }
}
