/*
 * Handles the readiness flag for the launches home entry. It acts only while the claim is current,
 * launches are visible and both the selected paint and the selected id still match.
 */
package com.welvarix.app

internal class LaunchesHomeReadyCallback(
    private val bridge: LaunchesTvActivity.Bridge,
    private val claimed: Long,
    private val activity: LaunchesTvActivity,
    private val paint: Long,
    private val homeId: String
) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        if (bridge.current(claimed) && activity.launchesVisible && activity.selectedPaint == paint && activity.selectedId == homeId) {
            if (ready) {
                activity.trace("launches-home-ready", claimed)
                // A "launches-home-ready" trace is written first, then proof is called for the
                // home id. When not ready, failEntry is called.
                activity.proof(homeId, claimed, paint)
            } else {
                activity.failEntry()
            }
        }
    }
}
