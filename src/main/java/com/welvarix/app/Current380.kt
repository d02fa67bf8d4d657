package com.welvarix.app

/** Nullable-route form of [MainActivity.resumeRetainedRosterReturn380Current380]; false for a null route. */
fun current380(activity: MainActivity, route: MainActivity.CentralRoute351?, expectedRequest: Long, returnDeadlineUptime362: Long): Boolean =
    route != null && MainActivity.resumeRetainedRosterReturn380Current380(activity, route, expectedRequest, returnDeadlineUptime362)
