package com.welvarix.app

internal class RetainedRosterRootDrawFallback(
    private val activity: MainActivity,
    private val route: MainActivity.CentralRoute351,
    private val expectedRequest: Long,
    private val returnDeadlineUptime362: Long,
) : () -> Unit {
        override fun invoke() {
            // Falls back only while this return is still current; a stale or expired request is
            // dropped silently.
            if (MainActivity.resumeRetainedRosterReturn380Current380(activity, route, expectedRequest, returnDeadlineUptime362)) {
                MainActivity.resumeRetainedRosterReturn380Fallback362(activity, route, expectedRequest, returnDeadlineUptime362, "root-draw")
            }
        }
    }
