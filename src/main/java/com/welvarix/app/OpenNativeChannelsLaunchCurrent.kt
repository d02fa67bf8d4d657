package com.welvarix.app

/** Launch and session still current, host alive; only a stale session clears the flags (a newer launch owns them). */
internal fun openNativeChannelsLaunchCurrent(launchGeneration: Long, activity: MainActivity, sessionGeneration: String): Boolean {
    if (launchGeneration != activity.centralDestinationLaunchGeneration) return false
    if (activity.hostDisposed || activity.isFinishing || activity.isDestroyed || !activity.centralAuthCurrent(sessionGeneration)) {
        activity.nativeLiveActive = false
        activity.nativeLiveLaunchPending = false
        return false
    }
    return true
}
