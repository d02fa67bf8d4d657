/*
 * Whatever Boolean it receives, it marks access denied, pauses the player, returns
 * RESULT_CANCELED, records the exit and closes without animation.
 */
package com.welvarix.app

import android.app.Activity

internal class AccessSessionGuardCallback(private val activity: NativeLiveActivity) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        activity.semanticAccessDenied()
        // A failing pause is swallowed so the result, exit record and finish still happen.
        try { activity.player?.pause() } catch (e: Exception) {}
        activity.setResult(Activity.RESULT_CANCELED)
        activity.recordLiveExit("auth-session-invalid")
        activity.finish()
        activity.overridePendingTransition(0, 0)
    }
}
