package com.welvarix.app

import android.webkit.WebView

import org.json.JSONObject

class RetainedRosterVisualStateCallback(
    private val expectedRequest: Long,
    private val host: MainActivity,
    private val route: MainActivity.CentralRoute351,
    private val activity: MainActivity,
    private val returnDeadlineUptime362: Long,
    private val before: JSONObject,
    private val startedAt380: Long,
    private val lease: MainActivity.RosterReturnLease380,
) : WebView.VisualStateCallback() {
        override fun onComplete(requestId: Long) {
            // A callback for another request id, or a return that is no longer current or is past
            // its deadline, is ignored without any fallback.
            if (requestId != expectedRequest ||
                !MainActivity.resumeRetainedRosterReturn380Current380(activity, route, expectedRequest, returnDeadlineUptime362)
            ) {
                return
            }
            // The WebView drew, but the retained roster no longer matches this route, so the
            // return ends in a tagged fallback.
            if (!host.retainedRosterReturnCurrent380(route)) {
                MainActivity.resumeRetainedRosterReturn380Fallback362(
                    activity,
                    route,
                    expectedRequest,
                    returnDeadlineUptime362,
                    "visual-identity",
                )
                return
            }
            // Waits for the root view to draw before reading the packet; the fallback runs if that
            // wait does not succeed.
            host.observeCentralRootDraw366(
                RetainedReturnCurrentCheck(
                    receiver = host,
                    route = route,
                    activity = activity,
                    expectedRequest = expectedRequest,
                    returnDeadlineUptime362 = returnDeadlineUptime362,
                ),
                ready = RetainedRosterReadPacketAction(
                    before = before,
                    host = host,
                    expectedRequest = expectedRequest,
                    startedAt380 = startedAt380,
                    activity = activity,
                    route = route,
                    returnDeadlineUptime362 = returnDeadlineUptime362,
                    lease = lease,
                ),
                fallback = RetainedRosterRootDrawFallback(
                    activity = activity,
                    route = route,
                    expectedRequest = expectedRequest,
                    returnDeadlineUptime362 = returnDeadlineUptime362,
                ),
            )
        }
    }
