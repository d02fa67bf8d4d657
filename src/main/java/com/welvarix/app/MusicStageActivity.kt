package com.welvarix.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.ResultReceiver
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.welvarix.cinemacentral.ui.CentralNavigation
import com.welvarix.cinemacentral.ui.CentralThemeEntryPreview

/**
 * The music stage: a WebView page with YouTube embeds over a native Studio backdrop layer, with document-start
 * guard scripts for the embed frames and the (private-build only) frame-cadence probe.
 */
class MusicStageActivity : Activity() {
    /** Page-facing bridge ("TQMusicNative"): the page asks for the Studio native layer to be released. */
    class Bridge internal constructor(private val activity: MusicStageActivity) {
        @JavascriptInterface
        fun releaseStudio(requestId: String) {
            // Taken when the page asks: a page that navigated away since gets no answer.
            val navigation = activity.musicNavigationEpoch
            activity.handler.post {
                activity.releaseStudioNative(MusicStudioReleaseCallback(navigation, activity, this, requestId))
            }
        }
    }

    internal val handler = Handler(Looper.getMainLooper())
    internal lateinit var web: WebView
    /** Bumped on every navigation of [web]; results captured under an older value are ignored. */
    @Volatile internal var musicNavigationEpoch = 0L
    internal var musicActivityPaused = false
    /** Mirrors the page flag window.__tqMusicNativeRetiring351 once the native layer is being retired. */
    internal var musicNativeRetiring = false
    private val bridge = Bridge(this)
    private lateinit var root: FrameLayout
    /** The native Studio backdrop behind the transparent page; null once released. */
    private var studio: View? = null
    private var entryCover: CentralThemeEntryPreview.Cover? = null
    private var entryToken = 0L
    private var entryRequestId = ""
    private var navigatedUrl = ""
    private lateinit var captionGuard: MusicCaptionFrameGuard
    private lateinit var avcGuard: MusicAvcCapabilityGuard
    private lateinit var probe: MusicNativeCadenceProbe

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        studio = View(this).apply { setBackgroundColor(STUDIO_COLOR) }
        web = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            @Suppress("SetJavaScriptEnabled") settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            addJavascriptInterface(bridge, "TQMusicNative")
            webChromeClient = MusicStageConsoleClient()
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    // navigate() counted its own load; any other start, a reload too, is a new navigation.
                    if (url == navigatedUrl) navigatedUrl = "" else newNavigation()
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    entryCover?.cancel(); entryCover = null
                    probe.refreshReady(); probe.start()
                }
            }
        }
        root.addView(studio, FrameLayout.LayoutParams(-1, -1))
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        probe = MusicNativeCadenceProbe(web, { !musicActivityPaused && !musicNativeRetiring && studio != null }, { musicNavigationEpoch })
        // Document-start scripts only run for documents that begin loading after registration.
        captionGuard = MusicCaptionFrameGuard(web)
        avcGuard = MusicAvcCapabilityGuard(web)
        Log.i(TAG, "guards caption=${captionGuard.install()} avc=${avcGuard.install()}")
        val url = getSharedPreferences(MainActivity.SETTINGS_PREFS, Context.MODE_PRIVATE).getString(STAGE_URL, null) ?: DEFAULT_STAGE_URL
        navigate(url)
        entryToken++
        entryRequestId = intent.getStringExtra("request_id") ?: "music-$entryToken"
        (CentralThemeEntryPreview.take(intent) ?: CentralThemeEntryPreview.Cover("", Color.BLACK)).also {
            entryCover = it
            it.show(root)
            it.hold(MusicStageActivityReadyCheck(this, it, musicNavigationEpoch, entryToken, entryRequestId))
        }
    }

    private fun navigate(url: String) {
        navigatedUrl = url
        newNavigation()
        web.loadUrl(url)
    }

    private fun newNavigation() {
        musicNavigationEpoch++
        probe.cancel(MusicNativeCadenceProbe.REASON_NAVIGATION)
    }

    override fun onResume() {
        super.onResume()
        musicActivityPaused = false
        probe.refreshReady()
    }

    override fun onPause() {
        musicActivityPaused = true
        probe.cancel(MusicNativeCadenceProbe.REASON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        probe.cancel(MusicNativeCadenceProbe.REASON_ROOT_STOP)
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) probe.cancel(MusicNativeCadenceProbe.REASON_FOCUS)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) probe.cancel(MusicNativeCadenceProbe.REASON_INPUT)
        return super.dispatchKeyEvent(event)
    }

    /** Back returns to central: the native layer retires first, then the screen finishes. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (CentralNavigation.isReturning(this)) return
        CentralNavigation.beginReturn(this)
        musicNativeRetiring = true
        probe.cancel(MusicNativeCadenceProbe.REASON_RETURN)
        runCatching { web.evaluateJavascript("window.__tqMusicNativeRetiring351=true;window.__tqReturn351=true;", null) }
        releaseStudioNative(ReleaseStudioNativeCallback(CentralNavigation.Ready { released ->
            Log.i(TAG, "return released=$released")
            // Central's route learns that its child returned normally.
            @Suppress("DEPRECATION") intent.getParcelableExtra<ResultReceiver>(MainActivity.EXTRA_ROUTE_RESULT)?.send(RESULT_OK, null)
            finish()
            @Suppress("DEPRECATION") overridePendingTransition(0, 0)
        }))
    }

    /** Removes the native Studio layer; [done] gets true if this call released it, false if it was already gone. */
    internal fun releaseStudioNative(done: (Boolean) -> Unit) {
        probe.cancel(MusicNativeCadenceProbe.REASON_RELEASE)
        val layer = studio
        studio = null
        val released = layer != null && runCatching { root.removeView(layer) }.isSuccess
        Log.i(TAG, "studio-release released=$released")
        done(released)
    }

    override fun onDestroy() {
        Log.i(TAG, "destroy probe=${probe.state()} caption=${captionGuard.status} avc=${avcGuard.status}")
        probe.close()
        captionGuard.close()
        avcGuard.close()
        entryCover?.cancel(); entryCover = null
        runCatching { web.destroy() }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "TQMUSIC"
        /** Setting for the music stage page; the default is the stage host the probe's preflight expects. */
        internal const val STAGE_URL = "music_stage_url"
        internal const val DEFAULT_STAGE_URL = "https://music-stage.example/?musicstage=1"
        private val STUDIO_COLOR = Color.rgb(18, 12, 32)

        internal fun checkCurrent(activity: MusicStageActivity, cover: CentralThemeEntryPreview.Cover, navigation: Long, token: Long, requestId: String): Boolean =
            navigation == activity.musicNavigationEpoch && activity.entryCover === cover && activity.entryToken == token &&
                activity.entryRequestId == requestId && !activity.musicActivityPaused && !activity.musicNativeRetiring &&
                !activity.isFinishing && !activity.isDestroyed && !CentralNavigation.isReturning(activity)
    }
}
