package com.welvarix.app

import android.webkit.WebView

/**
 * Holds the arguments for a later applyCinemaSlice call; activity is the receiver, so it is not
 * passed along.
 */
class CinemaSliceTask(
    private val claimed: Long,
    private val activity: com.welvarix.app.LaunchesTvActivity,
    private val view: LaunchesTvActivity.CinemaSlice,
    private val fence: String,
    private val paint: Long,
    private val epoch: Long,
    private val start: Long,
    private val end: Long,
    private val request: WebView,
    private val stamp: Long,
    private val title: String,
    private val label: Long,
) : Runnable {
    override fun run() {
        // Keep this order matched to applyCinemaSlice; adjacent Longs swap without a compile
        // error.
        activity.applyCinemaSlice(
            claimed,
            view,
            fence,
            paint,
            epoch,
            start,
            end,
            request,
            stamp,
            title,
            label
        )
    }
}
