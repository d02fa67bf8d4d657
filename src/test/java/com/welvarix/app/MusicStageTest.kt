/*
 * Builds MusicStageActivity under Robolectric and checks its setup: three views under the
 * WebView's parent, MusicStageConsoleClient as chrome client, the default stage URL loaded, and a
 * "guards" log line without "NEW". It then calls the TQMusicNative bridge's releaseStudio, whose
 * answer is evaluated on the main looper, so each call is followed by an idle before the script is
 * read.
 */
package com.welvarix.app

import android.os.Looper
import android.view.ViewGroup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MusicStageTest {
    @Test
    fun stageRegistersGuardsAndReportsStudioRelease() {
        ShadowLog.clear()
        val activity = Robolectric.buildActivity(MusicStageActivity::class.java).setup().get()
        val web = shadowOf(activity.web)
        // The entry cover stays over the stage while its checks pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(3, (activity.web.parent as ViewGroup).childCount)
        assertTrue(web.webChromeClient is MusicStageConsoleClient)
        assertEquals(MusicStageActivity.DEFAULT_STAGE_URL, web.lastLoadedUrl)
        // Both guard scripts were tried before the page load.
        val guards = ShadowLog.getLogsForTag("TQMUSIC").first { it.msg.startsWith("guards") }.msg
        assertTrue(guards, !guards.contains("NEW"))

        val bridge = web.getJavascriptInterface("TQMusicNative") as MusicStageActivity.Bridge
        bridge.releaseStudio("r1")
        shadowOf(Looper.getMainLooper()).idle()
        // The first release id is answered true.
        assertEquals("window.tqMusicNativeStudioReleased369&&window.tqMusicNativeStudioReleased369(\"r1\",true);", web.lastEvaluatedJavascript)
        bridge.releaseStudio("r2")
        shadowOf(Looper.getMainLooper()).idle()
        // A second id, sent while the first is released, is answered false.
        assertTrue(web.lastEvaluatedJavascript.endsWith("(\"r2\",false);"))

        // Back retires the native layer and finishes; a release answer after that is dropped.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // After back, a release produces no script at all.
        bridge.releaseStudio("r3")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!web.lastEvaluatedJavascript.contains("r3"))
    }
}
