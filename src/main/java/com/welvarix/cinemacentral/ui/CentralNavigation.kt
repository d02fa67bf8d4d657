package com.welvarix.cinemacentral.ui

import android.app.Activity
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** The return navigation from a child screen to central. */
object CentralNavigation {
    // Weak keys: a destroyed activity drops out by itself.
    private val returning = WeakHashMap<Activity, Boolean>()

    /** Marks [activity] as returning to central; results that arrive afterwards are dropped. */
    fun beginReturn(activity: Activity) = synchronized(returning) { returning[activity] = true }

    fun isReturning(activity: Activity): Boolean = synchronized(returning) { returning[activity] == true }

    /** One-shot completion of a return step: only the first [complete] reaches [onComplete]. */
    class Ready(private val onComplete: (Boolean) -> Unit) {
        private val guard = AtomicBoolean(false)

        fun complete(released: Boolean) {
            if (guard.compareAndSet(false, true)) onComplete(released)
        }
    }
}
