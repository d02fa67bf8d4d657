/*
 * OpenNativeChannelsLaunch passes this to handoffCentralDestination as isCurrent. Each call
 * re-runs openNativeChannelsLaunchCurrent with the captured generations and activity.
 */
package com.welvarix.app

internal class OpenNativeChannelsCurrentLaunch(
    private val launchGeneration: Long,
    private val activity: MainActivity,
    private val sessionGeneration: String
) : Function0<Boolean> {
    override fun invoke(): Boolean = openNativeChannelsLaunchCurrent(
        launchGeneration = launchGeneration,
        activity = activity,
        sessionGeneration = sessionGeneration
    )
}
