/*
 * Holds one cinema step (claim, paint, id, epoch, start, view, length, origin and generation) and,
 * when run, hands the values in that order to activity.stepCinema. This lets the step be scheduled
 * for later.
 */
package com.welvarix.app

import android.webkit.WebView

class CinemaStepTask(
    private val activity: com.welvarix.app.LaunchesTvActivity,
    private val claimed: Long,
    private val paint: Long,
    private val id: String,
    private val epoch: Long,
    private val start: Long,
    private val view: WebView,
    private val length: Long,
    private val origin: String,
    private val generation: Long,
) : Runnable {
    override fun run() {
        activity.stepCinema(
            claimed,
            paint,
            id,
            epoch,
            start,
            view,
            length,
            origin,
            generation
        )
    }
}
