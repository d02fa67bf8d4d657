/*
 * Handles the packet returned when a retained roster view is resumed. It drops stale replies and
 * falls back on an invalid packet or on a probe the controller rejects. Otherwise it posts a
 * WebView visual state callback to continue once the restored state is drawn. Each fallback
 * carries a reason string naming the stage that failed.
 */
package com.welvarix.app

import org.json.JSONObject

internal class RetainedRosterPacketReceiver(
    private val lease: MainActivity.RosterReturnLease,
    private val host: MainActivity,
    private val expectedRequest: Long,
    private val activity: MainActivity,
    private val route: MainActivity.CentralRoute,
    private val returnDeadlineUptime: Long,
    private val startedAt: Long,
) : (JSONObject?) -> Unit {
        override fun invoke(value: JSONObject?) {
            // A stale reply is dropped silently, without taking the fallback path.
            if (!MainActivity.resumeRetainedRosterReturnCurrent(activity, route, expectedRequest, returnDeadlineUptime)) {
                return
            }
            if (!MainActivity.resumeRetainedRosterReturnValidPacket(
                    activity,
                    route,
                    lease,
                    expectedRequest,
                    returnDeadlineUptime,
                    value,
                )
            ) {
                MainActivity.resumeRetainedRosterReturnFallback(
                    activity,
                    route,
                    expectedRequest,
                    returnDeadlineUptime,
                    "packet-before",
                )
                return
            }
            val probe = value!!.optJSONObject("probe")
            // A missing probe object and a controller refusal share the "action-rejected"
            // fallback.
            if (probe == null ||
                !lease.controller.restoreRetainedReturnAction(lease.document, lease.packet, probe)
            ) {
                MainActivity.resumeRetainedRosterReturnFallback(
                    activity,
                    route,
                    expectedRequest,
                    returnDeadlineUptime,
                    "action-rejected",
                )
                return
            }
            // expectedRequest doubles as the visual state request id, which
            // RetainedRosterVisualStateCallback compares in onComplete, and the accepted packet
            // travels on as before.
            host.web.postVisualStateCallback(
                expectedRequest,
                RetainedRosterVisualStateCallback(
                    expectedRequest = expectedRequest,
                    host = host,
                    route = route,
                    activity = activity,
                    returnDeadlineUptime = returnDeadlineUptime,
                    before = value,
                    startedAt = startedAt,
                    lease = lease,
                ),
            )
        }
    }
