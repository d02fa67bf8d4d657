package com.welvarix.app

/** Nullable-route form of [MainActivity.resumeRetainedRosterReturn380Fallback362]; a null route has nothing to end. */
fun fallback362(activity: MainActivity, route: MainActivity.CentralRoute351?, expectedRequest: Long, returnDeadlineUptime362: Long, reason: String) {
    if (route != null) MainActivity.resumeRetainedRosterReturn380Fallback362(activity, route, expectedRequest, returnDeadlineUptime362, reason)
}
