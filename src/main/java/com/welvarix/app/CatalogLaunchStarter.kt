/*
 * Starts a catalog activity from MainActivity and clears the pending-launch flag on both paths; if
 * the start throws, it undoes entry loading, games music and the preview ticket, then resumes.
 */
package com.welvarix.app

import android.content.Intent
import android.util.Log
import com.welvarix.cinemacentral.ui.CentralThemeEntryPreview

class CatalogLaunchStarter(private val activity: MainActivity, private val launch: Intent, private val entryLoadingGeneration: Long, private val logTag: String) : () -> Unit {
    override fun invoke() {
        try {
            activity.offerCentralThemeEntryPreview(launch)
            // This flag is cleared here and again in the catch, so it never stays set after this
            // call.
            activity.centralModuleLaunchPending = false
            activity.semanticHandoff(launch)
            activity.startActivity(launch)
        } catch (error: Exception) {
            // This cleanup runs before the log and return, so the transition override below is
            // skipped on failure.
            activity.centralModuleLaunchPending = false
            activity.cancelCentralThemeEntryLoading(entryLoadingGeneration)
            activity.cancelCentralGamesMusic()
            CentralThemeEntryPreview.cancelTicket(activity.centralThemeEntryTicket)
            activity.resumeAfterCentralCatalogModule()
            Log.e(logTag, "failed to open catalog module", error)
            return
        }
        // Zero for both animations suppresses the transition; an exception here is ignored because
        // the activity has already started.
        try { @Suppress("DEPRECATION") activity.overridePendingTransition(0, 0) } catch (_: Exception) {}
    }
}
