package com.welvarix.app

import org.json.JSONObject

/**
 * Runs once the central root has drawn. It passes the same request, deadline and lease to a fresh
 * packet handler, so its currency checks match the earlier steps.
 */
internal class RetainedRosterReadPacketAction(
    private val before: JSONObject,
    private val host: MainActivity,
    private val expectedRequest: Long,
    private val startedAt380: Long,
    private val activity: MainActivity,
    private val route: MainActivity.CentralRoute351,
    private val returnDeadlineUptime362: Long,
    private val lease: MainActivity.RosterReturnLease380,
) : () -> Unit {
        override fun invoke() {
            MainActivity.resumeRetainedRosterReturn380ReadPacket(
                activity,
                RetainedReturnPacketHandler(
                    before,
                    host,
                    expectedRequest,
                    startedAt380,
                    activity,
                    route,
                    returnDeadlineUptime362,
                    lease,
                ),
            )
        }
    }
