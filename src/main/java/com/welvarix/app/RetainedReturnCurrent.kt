package com.welvarix.app

/** Nullable-route form of [MainActivity.resumeRetainedRosterReturnCurrent]; false for a null route. */
fun retainedReturnCurrent(activity: MainActivity, route: MainActivity.CentralRoute?, expectedRequest: Long, returnDeadlineUptime: Long): Boolean =
    route != null && MainActivity.resumeRetainedRosterReturnCurrent(activity, route, expectedRequest, returnDeadlineUptime)
