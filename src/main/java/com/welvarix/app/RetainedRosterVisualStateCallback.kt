/*
 * Continues a retained roster return after the WebView reports its visual state for the posted
 * request. It rechecks that the request is current and that the lease still matches the route. It
 * then asks the host to watch the central root draw, passing a currency check, a ready action that
 * reads the return packet, and a root-draw fallback. All three share the same request, route and
 * deadline, so each step tests the same return.
 */
package com.welvarix.app

import android.webkit.WebView

import org.json.JSONObject

class RetainedRosterVisualStateCallback(
    private val expectedRequest: Long,
    private val host: MainActivity,
    private val route: MainActivity.CentralRoute,
    private val activity: MainActivity,
    private val returnDeadlineUptime: Long,
    private val before: JSONObject,
    private val startedAt: Long,
    private val lease: MainActivity.RosterReturnLease,
) : WebView.VisualStateCallback() {
        override fun onComplete(requestId: Long) {
            // Callbacks for other request ids, or for a return that is no longer current, end here
            // with no fallback.
            if (requestId != expectedRequest ||
                !MainActivity.resumeRetainedRosterReturnCurrent(activity, route, expectedRequest, returnDeadlineUptime)
            ) {
                return
            }
            // A current request whose lease no longer matches the route falls back with
            // "visual-identity".
            if (!host.retainedRosterLeaseCurrent(route)) {
                MainActivity.resumeRetainedRosterReturnFallback(
                    activity,
                    route,
                    expectedRequest,
                    returnDeadlineUptime,
                    "visual-identity",
                )
                return
            }
            host.observeCentralRootDraw(
                RetainedReturnCurrentCheck(
                    receiver = host,
                    route = route,
                    activity = activity,
                    expectedRequest = expectedRequest,
                    returnDeadlineUptime = returnDeadlineUptime,
                ),
                ready = RetainedRosterReadPacketAction(
                    before = before,
                    host = host,
                    expectedRequest = expectedRequest,
                    startedAt = startedAt,
                    activity = activity,
                    route = route,
                    returnDeadlineUptime = returnDeadlineUptime,
                    lease = lease,
                ),
                fallback = RetainedRosterRootDrawFallback(
                    activity = activity,
                    route = route,
                    expectedRequest = expectedRequest,
                    returnDeadlineUptime = returnDeadlineUptime,
                ),
            )
        }
    }
