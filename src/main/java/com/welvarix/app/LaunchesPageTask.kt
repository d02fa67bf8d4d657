/*
 * Holds one fetched Launches2026Repository page together with its claim, view, paint, section,
 * epoch, origin and key. When run, it passes them to activity.applyLaunchesPage so the page can be
 * applied on a later turn of the queue.
 */
package com.welvarix.app

import android.webkit.WebView

import com.welvarix.cinemacentral.catalog.Launches2026Repository

class LaunchesPageTask(
    private val activity: com.welvarix.app.LaunchesTvActivity,
    private val claimed: Long,
    private val view: WebView,
    private val paint: Long,
    private val section: String,
    private val epoch: Long,
    private val origin: String,
    private val key: String,
    private val page: Launches2026Repository.Page,
) : Runnable {
    override fun run() {
        activity.applyLaunchesPage(
            claimed,
            view,
            paint,
            section,
            epoch,
            origin,
            key,
            page
        )
    }
}
