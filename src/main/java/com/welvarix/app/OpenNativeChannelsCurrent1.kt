/*
 * A reusable Boolean check that calls openNativeChannelsLaunchCurrent with the captured launch
 * generation, activity and session generation each time it is invoked.
 */
package com.welvarix.app

internal class OpenNativeChannelsCurrent1(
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
