/*
 * Holds the values for one cinema load and, when run, passes them unchanged to
 * activity.loadCinema. This lets the load be posted to a handler or view and run later.
 */
package com.welvarix.app

import android.webkit.WebView

class CinemaLoadTask(
    private val activity: com.welvarix.app.LaunchesTvActivity,
    private val section: String,
    private val claimed: Long,
    private val paint: Long,
    private val epoch: Long,
    private val start: Long,
    private val end: Long,
    private val length: Long,
    private val view: WebView,
    private val requestedAt: Long,
    private val origin: String,
    private val generation: Long,
) : Runnable {
    /**
     * The argument order matches the constructor order. The values are fixed when the task is
     * built, so a later run still uses the section, claim, range and generation it was queued
     * with.
     */
    override fun run() {
        activity.loadCinema(
            section,
            claimed,
            paint,
            epoch,
            start,
            end,
            length,
            view,
            requestedAt,
            origin,
            generation
        )
    }
}
