/*
 * Holds the section, rows text, kind, epoch, view and start/end range, and passes them in order to
 * activity.runLaunchesScript when run. This lets the script be posted rather than run in place.
 */
package com.welvarix.app

import android.webkit.WebView

class LaunchesScriptTask(
    private val activity: com.welvarix.app.LaunchesTvActivity,
    private val section: String,
    private val rows: String,
    private val kind: String,
    private val epoch: Long,
    private val view: WebView,
    private val start: Long,
    private val end: Long,
) : Runnable {
    override fun run() {
        activity.runLaunchesScript(
            section,
            rows,
            kind,
            epoch,
            view,
            start,
            end
        )
    }
}
