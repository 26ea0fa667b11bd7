package com.ralrazo.sharing

import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.sync.InviteRequest
import com.ralrazo.sharing.sync.SharedCalendarRepository
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.layeredencryption.CryptoProvider
import kotlin.time.Duration.Companion.minutes

/** What the rounds so far delivered: sent, and collected by the phone, through these times. */
data class Delivery(val sentThrough: Long = 0L, val collectedThrough: Long = 0L, val failedAt: Long = 0L)

/**
 * In order of progress; only DONE ends a request.
 */
enum class PhoneStage { QUEUED, SENT, WITH_PHONE, UNCOLLECTED, DONE }

/** A request asked of the phone and, once answered, when. */
class PendingRequest(val request: InviteRequest, val answeredAt: Long?)

class PhoneRequest(val request: InviteRequest, val stage: PhoneStage) {
    /**
     * UNCOLLECTED is still outstanding.
     */
    val isOutstanding: Boolean get() = stage != PhoneStage.DONE
}

/** How long a sent request may wait for the phone to collect it before it shows as uncollected. */
private val UNCOLLECTED_AFTER = 2.minutes

/** Where [pending] stands: answered, with the phone, sent through the relay, or still queued here. */
fun phoneStage(pending: PendingRequest, delivery: Delivery, now: Long, sent: Long): PhoneRequest {
    // With at = 100, sentThrough = 150, collectedThrough = 90 and now − sent = 3 minutes, the
    // stage is UNCOLLECTED.
    val at = pending.request.at
    val stage = when {
        // An answer wins over any delivery state.
        pending.answeredAt != null -> PhoneStage.DONE
        // Checked before sent, so a collected request never shows as uncollected.
        delivery.collectedThrough >= at -> PhoneStage.WITH_PHONE
        // Strictly more than two minutes; exactly 120000 ms is still SENT.
        delivery.sentThrough >= at && now - sent > UNCOLLECTED_AFTER.inWholeMilliseconds -> PhoneStage.UNCOLLECTED
        delivery.sentThrough >= at -> PhoneStage.SENT
        else -> PhoneStage.QUEUED
    }
    return PhoneRequest(pending.request, stage)
}

/** The phone's invitations, served while a linked sync runs. */
object LinkedInvites {
    /**
     * Volatile, so a link set on one thread is seen by others; it can still change between
     * isLinked() and a later read.
     */
    @Volatile
    var link: Link? = null

    private val ticks = MutableStateFlow(0)
    val changes: StateFlow<Int> get() = ticks

    fun isLinked() = link != null

    /**
     * StateFlow keeps only the latest value, so a slow collector may skip counts.
     */
    fun changed() = ticks.update { it + 1 }

    interface Link {
        fun invites(): List<SharedEvent>
        fun ask(request: InviteRequest)
        fun forget(requestId: String)
        fun requests(): List<PhoneRequest>
    }
}

/** Invitations this client received, answered through the linked repository. */
object LinkedReceived {
    @Volatile
    var link: Link? = null

    class Link(
        val repository: SharedCalendarRepository,
        val provider: CryptoProvider,
        val http: HttpClient,
        val relayBaseUrl: () -> String,
        val now: () -> Long,
    )
}
