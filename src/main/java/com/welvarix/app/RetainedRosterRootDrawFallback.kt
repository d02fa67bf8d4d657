/*
 * Runs the "root-draw" fallback for a retained roster return, but does nothing once that request,
 * route and deadline no longer pass the currency check.
 */
package com.welvarix.app

internal class RetainedRosterRootDrawFallback(
    private val activity: MainActivity,
    private val route: MainActivity.CentralRoute,
    private val expectedRequest: Long,
    private val returnDeadlineUptime: Long,
) : () -> Unit {
        override fun invoke() {
            if (MainActivity.resumeRetainedRosterReturnCurrent(activity, route, expectedRequest, returnDeadlineUptime)) {
                MainActivity.resumeRetainedRosterReturnFallback(activity, route, expectedRequest, returnDeadlineUptime, "root-draw")
            }
        }
    }
