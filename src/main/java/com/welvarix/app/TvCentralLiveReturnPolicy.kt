package com.welvarix.app

import android.os.SystemClock

/**
 * Issues one ticket per return from the live screen. Only the newest ticket that has not completed
 * is current, so every step of an older return drops itself.
 */
class TvCentralLiveReturnPolicy {
    data class Ticket(val epoch: Long, val token: String, val issuedAt: Long)

    private var epoch = 0L
    private var current: Ticket? = null

    fun issue(now: Long = SystemClock.uptimeMillis()): Ticket {
        epoch += 1L
        return Ticket(epoch, "live-return-$epoch-$now", now).also { current = it }
    }

    fun current(ticket: Ticket): Boolean = current === ticket

    /** True once, for the current ticket; the return then completes and later steps see it stale. */
    fun complete(ticket: Ticket): Boolean {
        if (current !== ticket) return false
        current = null
        return true
    }

    companion object {
        /** Gap between page checks while the page has not confirmed the return. */
        const val CHECK_INTERVAL_MS = 120L
        /** Once the page shows, it gets this long to confirm before the return stops waiting. */
        const val SHOWN_BUDGET_MS = 1_500L
        const val MAX_ATTEMPTS = 25
        /** Hard limit for the whole return, from the ticket. */
        const val TIMEOUT_MS = 4_000L
        /** Once the page confirmed the return, the reveal waits this long for page and theme to compose. */
        const val REVEAL_DEADLINE_MS = 3_000L
        /** The return scroll is applied only in the first checks, so a user scroll later wins. */
        const val SCROLL_ATTEMPTS = 3
    }
}
