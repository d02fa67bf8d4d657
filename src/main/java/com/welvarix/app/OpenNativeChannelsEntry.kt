/*
 * Performs the final start of the native live screen for a prepared intent. It offers an entry
 * preview, clears the pending flag, runs semanticHandoff, then starts the activity for a result.
 * Any exception rolls the launch state back and restores the single portal frame.
 */
package com.welvarix.app

import android.content.Intent
import com.welvarix.cinemacentral.ui.CentralThemeEntryPreview

internal class OpenNativeChannelsEntry(
    private val activity: MainActivity,
    private val entryIntent: Intent,
    private val entryLoadingGeneration: Long
) : Function0<Unit> {
    override fun invoke() {
        try {
            activity.offerCentralThemeEntryPreview(entryIntent)
            activity.nativeLiveLaunchPending = false
            activity.semanticHandoff(entryIntent)
            activity.startActivityForResult(entryIntent, activity.nativeLiveRequestCode)
            // When lowEndVariant or fastTvStartup is set, passing 0 for both animations skips the
            // transition.
            if (activity.lowEndVariant || activity.fastTvStartup) {
                @Suppress("DEPRECATION")
                activity.overridePendingTransition(0, 0)
            }
        } catch (e: Exception) {
            // Rollback also cancels loading for this entry's generation, and cancels the preview
            // ticket before blanking it.
            activity.nativeLiveActive = false
            activity.nativeLiveLaunchPending = false
            activity.cancelCentralThemeEntryLoading(entryLoadingGeneration)
            CentralThemeEntryPreview.cancelTicket(activity.centralThemeEntryTicket)
            activity.centralThemeEntryTicket = ""
            activity.restoreCentralPortalSingleFrame()
        }
    }
}
