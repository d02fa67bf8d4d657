package com.welvarix.app

/** Nullable-route form of [MainActivity.resumeRetainedRosterReturnFallback]; a null route has nothing to end. */
fun retainedReturnFallback(activity: MainActivity, route: MainActivity.CentralRoute?, expectedRequest: Long, returnDeadlineUptime: Long, reason: String) {
    if (route != null) MainActivity.resumeRetainedRosterReturnFallback(activity, route, expectedRequest, returnDeadlineUptime, reason)
}
