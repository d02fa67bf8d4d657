/*
 * Holds one cinema slice and the values it belongs to, and passes them to
 * activity.applyCinemaSlice when run. This lets the slice be applied on a later turn of the queue.
 */
package com.welvarix.app

import android.webkit.WebView

class CinemaSliceTask(
    private val claimed: Long,
    private val activity: com.welvarix.app.LaunchesTvActivity,
    private val slice: LaunchesTvActivity.CinemaSlice,
    private val origin: String,
    private val paint: Long,
    private val epoch: Long,
    private val start: Long,
    private val end: Long,
    private val view: WebView,
    private val generation: Long,
    private val section: String,
    private val requestedAt: Long,
) : Runnable {
    /**
     * The call order differs from the constructor order: claimed comes first, then slice and
     * origin. Any new parameter must go into both lists at its matching position.
     */
    override fun run() {
        activity.applyCinemaSlice(
            claimed,
            slice,
            origin,
            paint,
            epoch,
            start,
            end,
            view,
            generation,
            section,
            requestedAt
        )
    }
}
