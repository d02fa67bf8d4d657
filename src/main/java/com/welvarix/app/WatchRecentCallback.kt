/*
 * Opens the player for a recent row once readiness is reported. This happens only if the claim is
 * current, the recent list is visible and the same row object is still stored under its id. The
 * auth token, email and row identity go into the intent.
 */
package com.welvarix.app

import android.content.Intent

internal class WatchRecentCallback(
    private val bridge: LaunchesTvActivity.Bridge,
    private val claimed: Long,
    private val activity: LaunchesTvActivity,
    private val id: String,
    private val row: LaunchesTvCatalog.Item
) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        // A stale claim, a hidden list or a replaced row returns silently, without calling
        // recentFailed.
        if (!bridge.current(claimed) || !activity.recentVisible || activity.recentItems[id] !== row) return
        // Not being ready is reported to the page through recentFailed.
        if (!ready) {
            activity.evaluate("TQLaunches.recentFailed();")
            return
        }
        
        val intent = Intent(activity, com.welvarix.cinemacentral.PlayerActivity::class.java)
            .putExtra("tq_auth_token", activity.token)
            .putExtra("tq_auth_email", activity.auth.getString("email", "").orEmpty())
            .putExtra("identity", row.identity)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        try {
            // Any running entry is cancelled before the player starts.
            activity.entry?.cancel()
            // Uses the same request code as launches playback, so results from both arrive
            // under one code.
            activity.startActivityForResult(intent, LaunchesTvActivity.WATCH_REQUEST)
            activity.overridePendingTransition(0, 0)
        } catch (error: Exception) {
            // If the activity cannot be started, the failure is reported the same way as a
            // not-ready answer.
            activity.evaluate("TQLaunches.recentFailed();")
        }
    }
}
