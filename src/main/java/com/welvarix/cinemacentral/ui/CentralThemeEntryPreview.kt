package com.welvarix.cinemacentral.ui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The entry preview: the central theme cover that a child screen shows over itself while it loads.
 * Central offers one per launch under a ticket carried in the intent; the child takes it, shows it
 * and drops it once its ReadyCheck answers false or its page is proven painted.
 */
object CentralThemeEntryPreview {
    /** Intent extra that carries the ticket from central to the child. */
    const val EXTRA_TICKET = "tq_entry_preview_ticket"
    /** How often a shown cover asks its ReadyCheck. */
    private const val POLL_MS = 250L

    private val tickets = AtomicLong()
    private val pending = ConcurrentHashMap<String, Cover>()

    /** The picture shown over a loading screen; screens compare it by identity. */
    class Cover internal constructor(val ticket: String, val color: Int) {
        private val handler = Handler(Looper.getMainLooper())
        private var view: View? = null
        private var check: ReadyCheck? = null
        @Volatile var cancelled = false
            private set

        /** Adds the cover over everything in [parent]; main thread only. */
        fun show(parent: ViewGroup) {
            if (cancelled || view != null) return
            view = View(parent.context).apply { setBackgroundColor(color); isClickable = true }
            parent.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        /** Polls [ready] on the main thread; the first false answer drops the cover. A newer check replaces an older one. */
        fun hold(ready: ReadyCheck) {
            if (cancelled) return
            check = ready
            poll(ready)
        }

        private fun poll(ready: ReadyCheck) {
            // Identity check: an older check stops polling once replaced.
            if (cancelled || check !== ready) return
            if (!runCatching { ready.current() }.getOrDefault(false)) { cancel(); return }
            handler.postDelayed({ poll(ready) }, POLL_MS)
        }

        /** Drops the cover; repeated calls do nothing. */
        fun cancel() {
            cancelled = true
            check = null
            view?.let { (it.parent as? ViewGroup)?.removeView(it) }
            view = null
        }
    }

    /** Answers, fresh on each call, whether the cover's owner is still the same screen, navigation and request. */
    fun interface ReadyCheck {
        fun current(): Boolean
    }

    /**
     * Registers a cover of [color] for the launch of [intent] and puts its ticket in the intent.
     * Only one entry is in flight at a time, so older untaken tickets are withdrawn.
     */
    fun offer(intent: Intent, color: Int): String {
        val ticket = "entry-" + tickets.incrementAndGet()
        pending.clear()
        pending[ticket] = Cover(ticket, color)
        intent.putExtra(EXTRA_TICKET, ticket)
        return ticket
    }

    /** Child side: takes the cover offered for this intent, or null when none was offered or it was cancelled. */
    fun take(intent: Intent?): Cover? = intent?.getStringExtra(EXTRA_TICKET)?.let { pending.remove(it) }

    /** Withdraws an offered cover after a failed launch; "" and unknown or taken tickets are a no-op. */
    fun cancelTicket(ticket: String) {
        if (ticket.isEmpty()) return
        pending.remove(ticket)?.cancel()
    }
}
