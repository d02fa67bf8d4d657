/*
 * Holds the arguments for one claim step and, when run, passes them to bridge.runClaim in the same
 * order. This lets the step be posted and run later.
 */
package com.welvarix.app

class BridgeClaimTask(
    private val bridge: LaunchesTvActivity.Bridge,
    private val claimed: Long,
    private val epoch: Long,
    private val activity: com.welvarix.app.LaunchesTvActivity,
    private val start: String,
    private val offset: Long,
    private val paint: Long,
    private val claimedAt: Long,
) : Runnable {
    override fun run() {
        bridge.runClaim(
            claimed,
            epoch,
            activity,
            start,
            offset,
            paint,
            claimedAt
        )
    }
}
