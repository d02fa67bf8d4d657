package com.welvarix.app

import com.welvarix.cinemacentral.ui.CentralNavigation
import org.json.JSONObject

/**
 * Reports the Studio release result to the page's tqMusicNativeStudioReleased369 hook.
 */
internal class MusicStudioReleaseCallback(
    private val navigation: Long,
    private val activity: MusicStageActivity,
    private val bridge: MusicStageActivity.Bridge,
    private val requestId: String
) : (Boolean) -> Unit {
    override fun invoke(released: Boolean) {
        // Results from a stale navigation or a paused, retiring or leaving Activity are ignored.
        if (navigation != activity.musicNavigationEpoch ||
            activity.musicActivityPaused || activity.musicNativeRetiring ||
            activity.isFinishing || activity.isDestroyed ||
            CentralNavigation.isReturning(activity)
        ) return
        // Errors from the WebView are swallowed; the page then gets no result.
        runCatching {
            // JSONObject.quote makes requestId a safe JS string literal; released prints as true
            // or false. The hook is called only if defined.
            activity.web.evaluateJavascript(
                "window.tqMusicNativeStudioReleased369&&window.tqMusicNativeStudioReleased369(" +
                    "${JSONObject.quote(requestId)},$released);",
                null
            )
        }
    }
}
