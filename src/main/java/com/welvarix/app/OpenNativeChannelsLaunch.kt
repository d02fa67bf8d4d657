/*
 * Starts the native live destination for one launch request. It exits if a newer launch generation
 * exists, then rechecks currency. It next builds a NativeLiveActivity intent and hands it to
 * handoffCentralDestination with a currency check and an opener. On failure it unwinds the launch
 * flags and entry loading.
 */
package com.welvarix.app

import android.content.Intent
import android.view.View
import com.welvarix.cinemacentral.ui.CentralThemeEntryPreview

internal class OpenNativeChannelsLaunch(
    private val launchGeneration: Long,
    private val activity: MainActivity,
    private val entryLoadingGeneration: Long,
    private val sessionGeneration: String,
    private val cleanOwner: String
) : Function0<Unit> {
    override fun invoke() {
        // This return leaves all flags untouched, unlike the failed check below. For example, a
        // stored generation of 7 against a captured 6 exits at once.
        if (launchGeneration != activity.centralDestinationLaunchGeneration) {
            return
        }
        // This is the same check that is passed as isCurrent below. When it fails, the pending
        // launch is cleared and its entry loading is cancelled.
        if (!openNativeChannelsLaunchCurrent(
                launchGeneration = launchGeneration,
                activity = activity,
                sessionGeneration = sessionGeneration
            )) {
            activity.nativeLiveActive = false
            activity.nativeLiveLaunchPending = false
            activity.cancelCentralThemeEntryLoading(entryLoadingGeneration)
            return
        }
        try {
            // lite-experience is true on non-mobile variants. On mobile it is true only when
            // cleanOwner is channels-central-final.
            val intent = Intent(activity, NativeLiveActivity::class.java)
                .putExtra("owner", cleanOwner)
                .putExtra(
                    "lite-experience",
                    !activity.mobileVariant || cleanOwner == "channels-central-final"
                )
            activity.handoffCentralDestination(
                intent = intent,
                isCurrent = OpenNativeChannelsCurrentLaunch(
                    launchGeneration = launchGeneration,
                    activity = activity,
                    sessionGeneration = sessionGeneration
                ),
                open = OpenNativeChannelsEntry(
                    activity = activity,
                    entryIntent = intent,
                    entryLoadingGeneration = entryLoadingGeneration
                )
            )
        } catch (e: Exception) {
            activity.cancelCentralThemeEntryLoading(entryLoadingGeneration)
            activity.nativeLiveActive = false
            activity.nativeLiveLaunchPending = false
            CentralThemeEntryPreview.cancelTicket(activity.centralThemeEntryTicket)
            activity.centralThemeEntryTicket = ""
            // Only the low-end variant wakes and shows the web view again. A central shell on
            // non-mobile, non-touch devices restores the portal frame instead, and other variants
            // get no surface change.
            if (activity.lowEndVariant) {
                activity.wakeLiteWebForDestination("home")
                activity.web.visibility = View.VISIBLE
            } else if (activity.centralShellVariant && !activity.mobileVariant && !activity.touchMobile) {
                activity.restoreCentralPortalSingleFrame()
            }
        }
    }
}
