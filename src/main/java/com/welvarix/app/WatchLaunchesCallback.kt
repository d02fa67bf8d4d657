/*
 * Handles the readiness answer for a launches item the user chose to watch. If the claim is
 * current, launches are visible, the row and metadata are still the same objects stored under the
 * id, and the item can be watched, it starts the matching screen with auth and identity extras.
 * Otherwise it clears the pending-open flag and tells the page the action failed.
 */
package com.welvarix.app

import android.content.Intent

import com.welvarix.cinemacentral.catalog.Launches2026Repository
import com.welvarix.seriescentral.SeriesActivity

internal class WatchLaunchesCallback(
    private val bridge: LaunchesTvActivity.Bridge,
    private val claimed: Long,
    private val activity: LaunchesTvActivity,
    private val id: String,
    private val row: LaunchesTvCatalog.Item,
    private val metadata: Launches2026Repository.Item
) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        // A stale claim returns at once and leaves launchesOpenPending unchanged.
        if (!bridge.current(claimed)) return

        // The === checks reject a row or metadata object that was replaced after the request, even
        // if it holds equal data.
        if (ready && activity.launchesVisible && activity.launchesItems[id] === row && activity.launchesMetadata[id] === metadata && metadata.canWatch) {
            // A row of kind "series" opens SeriesActivity, and any other kind opens
            // PlayerActivity.
            val cls = if (row.kind == "series") SeriesActivity::class.java else com.welvarix.cinemacentral.PlayerActivity::class.java
            val intent = Intent(activity, cls)
                .putExtra("tq_auth_token", activity.token)
                .putExtra("tq_auth_email", activity.auth.getString("email", "").orEmpty())
                .putExtra("identity", row.identity)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            
            try {
                // The flags are set and the running entry is cancelled before the start. If
                // starting throws, returnToLaunches is reset, but launchesOpenPending stays false.
                activity.launchesOpenPending = false
                activity.returnToLaunches = true
                activity.entry?.cancel()
                activity.startActivityForResult(intent, LaunchesTvActivity.WATCH_REQUEST)
                activity.overridePendingTransition(0, 0)
            } catch (error: Exception) {
                activity.returnToLaunches = false
                activity.evaluate("TQLaunches.launchesActionFailed&&TQLaunches.launchesActionFailed();")
            }
        } else {
            activity.launchesOpenPending = false
            // The page is told about the failure only while the launches view is still shown.
            if (activity.launchesVisible) {
                activity.evaluate("TQLaunches.launchesActionFailed&&TQLaunches.launchesActionFailed();")
            }
        }
    }
}
