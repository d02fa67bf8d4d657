package com.welvarix.app

import org.json.JSONObject

internal class RetainedRosterPacketReceiver(
    private val lease: MainActivity.RosterReturnLease380,
    private val host: MainActivity,
    private val expectedRequest: Long,
    private val activity: MainActivity,
    private val route: MainActivity.CentralRoute351,
    private val returnDeadlineUptime362: Long,
    private val startedAt380: Long,
) : (JSONObject?) -> Unit {
        override fun invoke(value: JSONObject?) {
            // Another request or a passed deadline now owns the return, so this result is dropped
            // without fallback.
            if (!MainActivity.resumeRetainedRosterReturn380Current380(activity, route, expectedRequest, returnDeadlineUptime362)) {
                return
            }
            // A null or invalid packet falls back. Past this check, value is treated as non-null.
            if (!MainActivity.resumeRetainedRosterReturn380ValidPacket(
                    activity,
                    route,
                    lease,
                    expectedRequest,
                    returnDeadlineUptime362,
                    value,
                )
            ) {
                MainActivity.resumeRetainedRosterReturn380Fallback362(
                    activity,
                    route,
                    expectedRequest,
                    returnDeadlineUptime362,
                    "packet-before",
                )
                return
            }
            // The action is restored from the probe alone; a missing probe and a rejected restore
            // end in the same fallback.
            val probe = value!!.optJSONObject("probe")
            if (probe == null ||
                !lease.controller.restoreRetainedReturnAction380(lease.document, lease.packet, probe)
            ) {
                MainActivity.resumeRetainedRosterReturn380Fallback362(
                    activity,
                    route,
                    expectedRequest,
                    returnDeadlineUptime362,
                    "action-rejected",
                )
                return
            }
            // The request number doubles as the visual-state id, so the callback can reject other
            // requests. The validated packet travels on as the before snapshot.
            host.web.postVisualStateCallback(
                expectedRequest,
                RetainedRosterVisualStateCallback(
                    expectedRequest = expectedRequest,
                    host = host,
                    route = route,
                    activity = activity,
                    returnDeadlineUptime362 = returnDeadlineUptime362,
                    before = value,
                    startedAt380 = startedAt380,
                    lease = lease,
                ),
            )
        }
    }
