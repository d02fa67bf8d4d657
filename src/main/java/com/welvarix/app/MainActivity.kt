package com.welvarix.app

import android.app.Activity
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import android.view.TextureView
import android.app.Application
import java.util.concurrent.FutureTask
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.view.PixelCopy
import com.welvarix.cinemacentral.ui.CentralThemeEntryPreview
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import org.json.JSONTokener
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The central (home) screen: hosts the central WebView, the native theme video and audio, the scene/poster machinery,
 * and starts the child screens.
 */
class MainActivity : Activity() {
    /** The central page WebView; replaced only by a new onCreate. */
    internal lateinit var web: WebView
    /** Startup overlay over the page until the central theme reports ready; hidden means GONE with alpha 0. */
    internal lateinit var startupOverlay: View
    /** Loading layer shown while a destination or theme is loading. */
    internal lateinit var loadingLayer: View
    /** Set once the host is torn down (onDestroy); every late callback checks it. */
    internal var hostDisposed: Boolean = false
    /** True between onResume and onPause; while false, theme requests count as suspended. */
    internal var nativeThemeVideoHostResumed: Boolean = false

    // Variant flags: read from the device once in onCreate, only read afterwards.
    internal var mobileVariant: Boolean = false
        private set
    internal var lowEndVariant: Boolean = false
        private set
    internal var touchMobile: Boolean = false
        private set
    internal var fastTvStartup: Boolean = false
        private set
    internal var centralShellVariant: Boolean = false
        private set
    internal var tvAvatarOnly: Boolean = false
        private set

    /** Central-theme preferences; "selected" holds the theme id, default "original". */
    internal val centralThemePreferences: SharedPreferences by lazy { getSharedPreferences(CENTRAL_THEME_PREFS, MODE_PRIVATE) }
    /** Auth preferences: "email", "token", "signed_out" and the Long "session_generation" (NativeLiveActivity reads the same file). */
    internal val authPrefs: SharedPreferences by lazy { getSharedPreferences(AUTH_PREFS, MODE_PRIVATE) }
    /** Guards the session and the banks reads. */
    internal val centralAuthLock = Any()
    internal val mainHandler = Handler(Looper.getMainLooper())
    /** Background work (asset reads, portal calls) off the main thread. */
    internal val centralExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /** Document token of the home page served last; the AndroidPlayer bridge accepts session writes only for it. */
    @Volatile internal var centralAuthDocument: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readVariantFlags()
        val root = FrameLayout(this)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            setBackgroundColor(Color.BLACK)
            webViewClient = CentralWebViewClient(this@MainActivity)
            addJavascriptInterface(CentralAuthBridge(this@MainActivity), "AndroidPlayer")
        }
        // The transition loading badge wears the bundled default theme's colours.
        val badge = BundledDefaultTheme.loadingStyle()
        loadingLayer = FrameLayout(this).apply {
            visibility = View.GONE
            addView(ProgressBar(this@MainActivity).apply {
                indeterminateTintList = android.content.res.ColorStateList.valueOf(badge.accent)
                background = GradientDrawable().apply {
                    cornerRadius = badge.cornerRadiusDp * resources.displayMetrics.density
                    setColor(Color.rgb(0x08, 0x15, 0x1F))
                    setStroke(2, badge.focus)
                }
            }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        }
        startupOverlay = View(this).apply { setBackgroundColor(Color.rgb(0x08, 0x15, 0x1F)) }
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(loadingLayer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(startupOverlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
        startupStartedAt = SystemClock.uptimeMillis()
        Log.i(TAG_SHELL, "phase=create mobile=$mobileVariant lowEnd=$lowEndVariant tv=$fastTvStartup avatarOnly=$tvAvatarOnly")
        loadCentralHome()
    }

    /** Loads the home page; the gate learns the request first, since loadUrl makes no override callback. */
    internal fun loadCentralHome() {
        centralThemeDocumentGate.navigationRequested(CentralWebViewClient.HOME_URL)
        web.loadUrl(CentralWebViewClient.HOME_URL)
    }

    /** Takes the startup overlay off once the home page has drawn: hidden means GONE with alpha 0. */
    internal fun dismissStartupOverlay() {
        if (hostDisposed) return
        startupOverlay.alpha = 0f
        startupOverlay.visibility = View.GONE
        startupDismissed = true
    }

    /** The variant flags come from the device: TV or not, touch, and a low-RAM device. */
    private fun readVariantFlags() {
        val tv = (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val lowRam = (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true
        mobileVariant = !tv
        touchMobile = !tv && packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        lowEndVariant = lowRam
        fastTvStartup = tv
        // A low-end device runs the lite web instead of the central shell.
        centralShellVariant = !lowRam
        // A low-RAM TV keeps the bundled default theme only.
        tvAvatarOnly = tv && lowRam
    }

    override fun onResume() {
        super.onResume()
        nativeThemeVideoHostResumed = true
        web.onResume()
    }

    override fun onPause() {
        nativeThemeVideoHostResumed = false
        web.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        hostDisposed = true
        nativeThemeVideoHostResumed = false
        centralThemeDocumentGate.dispose()
        staticThemeCancellation?.cancel()
        natureThemeDownloads.releaseStatic(this)
        mainHandler.removeCallbacksAndMessages(null)
        centralExecutor.shutdownNow()
        web.removeJavascriptInterface("AndroidPlayer")
        web.destroy()
        super.onDestroy()
    }

    // --- Return from the live screen (LiveReturn*, AwaitCompleteCentral.kt) ---
    internal val centralLiveReturnPolicy = TvCentralLiveReturnPolicy()
    /** The page check that the poll re-posts for the current live return; LiveReturnPoll holds no token to build one. */
    internal var centralLiveReturnRecheck: Runnable? = null
    /** The return scroll is applied once per return, whichever check applies it. */
    internal var centralLiveReturnScrollApplied = Ref.BooleanRef()
    /** The visual-state request of the reveal wait now out on the page (one at a time). */
    internal var centralReturnVisualState: WebView.VisualStateCallback? = null
    internal var centralReturnRootCommit: Runnable? = null
    /** The watchdog posted with the commit: it gives the probe back if no frame commits. */
    internal var centralReturnRootCallback: Runnable? = null
    internal var centralReturnRootObserver: ViewTreeObserver? = null
    internal var nativeThemeVideoController: NativeThemeVideoController? = null
    /** The page document (centralAuthDocument) the native theme was last bound to. */
    internal var nativeThemeLastDocument: String = ""
    /** Image over central while a child is shown, until the return is revealed. */
    internal var centralReturnGuard: ImageView? = null
    /** Page state read before the last handoff (scroll, route): the live return restores its scroll. */
    internal var centralReturnSnapshot: JSONObject? = null

    /**
     * Starts the return from the live screen: central stays covered while the page is checked
     * (restored, shown, scroll back), then the reveal waits until page and theme have composed.
     */
    internal fun beginCentralLiveReturn() {
        if (hostDisposed) return
        val ticket = centralLiveReturnPolicy.issue()
        val completed = Ref.BooleanRef(); val checking = Ref.BooleanRef(); val attempt = Ref.IntRef()
        val pollCount = Ref.IntRef(); val shownAt = Ref.LongRef(); val timeout = Ref.ObjectRef<Runnable?>()
        val poll = Ref.ObjectRef<Runnable?>()
        val expire = LiveReturnTimeout(this, ticket, completed, timeout, attempt)
        timeout.element = expire
        poll.element = LiveReturnPoll(completed, this, ticket, attempt, shownAt, expire, poll)
        centralLiveReturnScrollApplied = Ref.BooleanRef()
        centralLiveReturnRecheck =
            LiveReturnCheck(completed, ticket.issuedAt, ticket.token, this, ticket, timeout, checking, attempt, shownAt, pollCount, "poll", poll)
        // Without a pinned guard the page itself stays invisible until the reveal, so no half-restored page flashes.
        if (centralReturnGuard == null) web.alpha = 0f
        mainHandler.postDelayed(expire, TvCentralLiveReturnPolicy.TIMEOUT_MS)
        mainHandler.post(LiveReturnCheck(completed, ticket.issuedAt, ticket.token, this, ticket, timeout, checking, attempt, shownAt, pollCount, "resume", poll))
        Log.i(LOG_RETURN, "phase=live-return-start epoch=${ticket.epoch}")
    }

    /** Ends the return for [ticket] once: drops the guard and shows the page. False for a stale ticket. */
    internal fun finishCentralReturn(ticket: TvCentralLiveReturnPolicy.Ticket, reason: String): Boolean {
        if (!centralLiveReturnPolicy.complete(ticket)) return false
        centralLiveReturnRecheck = null
        centralReturnVisualState = null
        clearCentralReturnRootCommit()
        removeCentralReturnGuard()
        web.visibility = View.VISIBLE
        web.alpha = 1f
        Log.i(LOG_RETURN, "phase=revealed epoch=${ticket.epoch} reason=$reason")
        return true
    }

    internal fun clearCentralReturnRootCommit() {
        centralReturnRootCommit?.let { commit ->
            centralReturnRootObserver?.takeIf { it.isAlive }?.unregisterFrameCommitCallback(commit)
        }
        centralReturnRootCallback?.let { mainHandler.removeCallbacks(it) }
        centralReturnRootCommit = null
        centralReturnRootCallback = null
        centralReturnRootObserver = null
    }

    /**
     * The presentation packet the page gave still matches what central presents now: the page
     * says ready, for the selected theme and for the document the native theme is bound to.
     */
    internal fun centralThemePresentationReady(presentation: JSONObject): Boolean {
        if (!presentation.has("ready") || !presentation.has("selected") || !presentation.has("document")) return false
        return presentation.optBoolean("ready") &&
            presentation.optString("selected") == centralThemePreferences.getString("selected", "original") &&
            presentation.optString("document") == nativeThemeLastDocument
    }

    internal fun installCentralReturnGuard(bitmap: Bitmap, reason: String): ImageView {
        val root = centralContentRoot()
        val view = centralReturnGuard ?: ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            root.addView(this, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        view.setImageBitmap(bitmap)
        view.bringToFront()
        centralReturnGuard = view
        Log.i(LOG_NAV, "phase=guard-installed reason=$reason")
        return view
    }

    internal fun centralContentRoot(): ViewGroup = findViewById(android.R.id.content) ?: web.parent as ViewGroup

    internal fun removeCentralReturnGuard() {
        centralReturnGuard?.let { (it.parent as? ViewGroup)?.removeView(it) }
        centralReturnGuard = null
    }

    internal fun drawViewBitmap(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) return null
        return runCatching {
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }.getOrNull()
    }

    // --- BACK on discover under a captured cover (BackCaptureEligibility, BackPressedCapture) ---
    internal var centralBackRequest = 0

    /** BACK on central: on the discover screen the page goes back under a captured cover, else [fallback] runs. */
    internal fun onCentralBack(fallback: Runnable) {
        val request = ++centralBackRequest
        val completed = Ref.BooleanRef(); val originalBackDispatched = Ref.BooleanRef()
        val guard = Ref.ObjectRef<ImageView?>(); val discoverCaptureRequested = Ref.BooleanRef()
        if (!BackCaptureEligibility(completed, this, request).invoke()) {
            fallback.run()
            return
        }
        val sportsBranch = centralDiscoverRoute()?.second
        discoverCaptureRequested.element = true
        guard.element = drawViewBitmap(centralContentRoot())?.let { shot ->
            ImageView(this).apply {
                setImageBitmap(shot)
                centralContentRoot()
                    .addView(this, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
        }
        // The cover must be on screen before the page changes under it, so the back runs one frame later.
        mainHandler.post {
            BackPressedCapture(completed, originalBackDispatched, this, fallback, guard, sportsBranch, request, discoverCaptureRequested).invoke()
        }
    }

    /** The discover route of the page URL (path or fragment "discover[/sports/<branch>]"): (true, branch) or null. */
    internal fun centralDiscoverRoute(): Pair<Boolean, String?>? {
        val uri = Uri.parse(web.url ?: return null)
        val segments = (uri.pathSegments + (uri.fragment ?: "").split('/')).filter { it.isNotEmpty() }
        val at = segments.indexOf("discover").takeIf { it >= 0 } ?: return null
        val rest = segments.drop(at + 1)
        return true to rest.takeIf { it.firstOrNull() == "sports" }?.getOrNull(1)
    }

    internal fun canCaptureCentralDiscoverBack(): Boolean =
        !hostDisposed && !isFinishing && centralDiscoverRoute() != null && web.isShown &&
            centralContentRoot().let { it.width > 0 && it.height > 0 } && centralReturnGuard == null && !centralModuleLaunchPending

    // --- Handoff to a child: page prepare, cover, pinned guard, deadline ---
    internal var centralHandoffGeneration = 0L
    internal var centralChildHandoff: TvCentralChildHandoff? = null

    /**
     * Hands central over to a child: the page prepares for [owner], the screen is captured as a
     * cover, the pinned theme scene is prepared for the return, then [open] runs if [isCurrent]
     * still holds. The deadline starts the child anyway when the page or a capture does not answer.
     */
    internal fun startCentralHandoff(intent: Intent, owner: String, isCurrent: () -> Boolean, open: () -> Unit) {
        val generation = ++centralHandoffGeneration
        val startedAt = SystemClock.uptimeMillis()
        val deadline = startedAt + HANDOFF_DEADLINE_MS
        val handoff = TvCentralChildHandoff(generation, startedAt, capturePinnedCentralThemeReturnGuardCurrentKey(this))
        centralChildHandoff = handoff
        val done = Ref.BooleanRef()
        val onStart: () -> Unit = { if (isCurrent()) open() else abandonCentralHandoff(intent, owner) }
        val onEnd: () -> Unit = {
            handoff.end()
            Log.i(LOG_NAV, "phase=handoff-end owner=$owner component=${intent.component?.className}")
        }
        val expire = HandoffDeadlineRunnable(done, onStart, generation, startedAt, deadline, this, onEnd)
        mainHandler.postDelayed(expire, HANDOFF_DEADLINE_MS)
        val start = ChildHandoffRunnable(done, this, handoff, onStart, handoff.token, generation, onEnd)
        readCentralReturnSnapshot(owner, deadline)
        val pinned = capturePinnedCentralThemeReturnGuardCurrentKey(this) != null
        val afterCover = Runnable {
            if (pinned) capturePinnedCentralThemeReturnGuard(handoff, { centralChildHandoff === handoff }) { mainHandler.post(start) }
            else mainHandler.post(start)
        }
        val prepared: () -> Unit = { captureHandoffCover(generation, pinned, startedAt, deadline, done, afterCover) }
        val failed: () -> Unit = { mainHandler.post(start) }
        try {
            web.evaluateJavascript(
                "(function(o){try{var f=window.tqCentralPrepareHandoff;return typeof f==='function'?f(o)!==false:true;}catch(_){return false;}})(${JSONObject.quote(owner)})",
                HandoffValueCallback(generation, this, done, pinned, owner, generation, prepared, failed, deadline)
            )
        } catch (error: Exception) {
            failed()
        }
    }

    /** A handoff gone stale before its start is undone like the opener's failure path: nothing stays over the page. */
    private fun abandonCentralHandoff(intent: Intent, owner: String) {
        Log.i(LOG_NAV, "phase=handoff-stale owner=$owner")
        if (intent.component?.className == NativeLiveActivity::class.java.name) {
            nativeLiveActive = false
            nativeLiveLaunchPending = false
        } else centralModuleLaunchPending = false
        if (centralThemeEntryLoadingOwner != 0L) cancelCentralThemeEntryLoading(centralThemeEntryLoadingOwner)
        CentralThemeEntryPreview.cancelTicket(centralThemeEntryTicket)
        centralThemeEntryTicket = ""
        restoreCentralPortalSingleFrame()
        if (lowEndVariant) wakeLiteWebForDestination("home")
    }

    private fun captureHandoffCover(generation: Long, pinned: Boolean, startedAt: Long, deadline: Long, done: Ref.BooleanRef, onFinished: Runnable) {
        val view = window.decorView
        val bitmap = if (view.width > 0 && view.height > 0) Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888) else null
        val outcome: (String) -> () -> Unit = { what -> { Log.i(LOG_NAV, "phase=handoff-cover-$what generation=$generation") } }
        if (bitmap == null) {
            onFinished.run()
            return
        }
        val listener = HandoffPixelCopyListener(this, onFinished, generation, bitmap, outcome("captured"), pinned, outcome("skipped"), outcome("failed"), startedAt, deadline, done)
        try {
            PixelCopy.request(window, bitmap, listener, mainHandler)
        } catch (error: Exception) {
            // No hardware surface to copy from (or no PixelCopy at all): the view tree draws the same cover.
            view.draw(Canvas(bitmap))
            listener.onPixelCopyFinished(PixelCopy.SUCCESS)
        }
    }

    /**
     * Reads the page state to come back to (index 0: scroll and route) and the destination's entry
     * state for [owner] (index 1) before the child starts; what answers by [deadline] is kept.
     */
    private fun readCentralReturnSnapshot(owner: String, deadline: Long) {
        val stateDone = Ref.BooleanRef(); val stateUsable = Ref.BooleanRef(); val state = Ref.ObjectRef<JSONObject?>()
        val ready = Ref.BooleanRef(); val resolved = Ref.BooleanRef(); val timedOut = Ref.BooleanRef()
        val entry = Ref.ObjectRef<JSONObject?>()
        val marker = Ref.ObjectRef<JSONObject>().apply { element = JSONObject() }
        val finish = Runnable {
            if (!stateDone.element || !(resolved.element || timedOut.element)) return@Runnable
            centralReturnSnapshot = JSONObject()
                .put("state", if (stateUsable.element) state.element else JSONObject.NULL)
                .put("entry", if (ready.element) entry.element else marker.element)
        }
        val expire = IndexedResultRunnable(resolved, timedOut, this, 1, marker)
        mainHandler.postDelayed({ expire.run(); finish.run() }, (deadline - SystemClock.uptimeMillis()).coerceAtLeast(0L))
        runCatching {
            web.evaluateJavascript(
                "(function(){var s=document.scrollingElement||document.documentElement;return {index:0,scrollY:Math.round(window.scrollY||(s&&s.scrollTop)||0),route:String(location.pathname+location.hash)};})()",
                IndexedValueCallback(stateDone, 0, this, state, finish, stateUsable)
            )
            web.evaluateJavascript(
                "(function(o){var f=window.tqCentralDestinationState;var r=null;try{r=typeof f==='function'?f(o):null;}catch(_){}return {index:1,owner:o,state:r};})(${JSONObject.quote(owner)})",
                IndexedResultCallback(ready, this, resolved, finish, 1, timedOut, entry, owner)
            )
        }
    }

    // --- Pinned theme scene as the return image (CapturePinnedCentralThemeReturnGuard*) ---
    internal var centralPinnedGuardToken = 0L
    internal var centralScene: CentralScene? = null
    internal var centralSceneCaptureEpoch: Long = 0L
    private var centralPosterLoader: TvCentralThemePosterLoader? = null

    internal fun centralThemePosterLoader(): TvCentralThemePosterLoader = centralPosterLoader
        ?: TvCentralThemePosterLoader(FixtureStreamOpener(this), { natureThemeDownloads.posterFile(it) }, centralExecutor, mainHandler)
            .also { centralPosterLoader = it }

    /** The poster base the scene is composed on: the selected theme. */
    internal fun centralSceneBase(): String = RestoredThemeSelection(centralThemePreferences)()

    internal fun centralSceneCache(): TvCentralSceneCache = processSceneCache ?: TvCentralSceneCache().also { processSceneCache = it }

    /** The scene for the current base and page size; a change of either is a new scene and a new capture epoch. */
    internal fun refreshCentralScene(): CentralScene {
        val base = centralSceneBase()
        val signature = "$base@${web.width}x${web.height}"
        centralScene?.takeIf { it.base == base && it.signature == signature }?.let { return it }
        centralSceneCaptureEpoch += 1L
        return CentralScene(base, signature).also { centralScene = it }
    }

    /**
     * Prepares the pinned guard for [handoff]: loads the theme poster and installs the cached or
     * freshly composed scene; [onReady] runs once installed, or at the deadline.
     */
    internal fun capturePinnedCentralThemeReturnGuard(handoff: TvCentralChildHandoff, isCaptureCurrent: () -> Boolean, onReady: () -> Unit) {
        val token = ++centralPinnedGuardToken
        val delivered = Ref.BooleanRef()
        val startedAt = SystemClock.uptimeMillis()
        val deadline = Runnable {
            if (delivered.element || !capturePinnedCentralThemeReturnGuardCurrent(token, this, isCaptureCurrent)) return@Runnable
            delivered.element = true
            Log.i(LOG_NAV, "phase=pinned-guard-deadline token=$token")
            onReady()
        }
        mainHandler.postDelayed(deadline, PINNED_GUARD_DEADLINE_MS)
        val scene = refreshCentralScene()
        centralThemePosterLoader().load(scene.base, { source, bitmap ->
            CapturePinnedCentralThemeReturnGuardBitmapAction(handoff, this, token, isCaptureCurrent, source, startedAt, deadline, delivered, onReady)
                .invoke(bitmap)
        }) { Log.i(LOG_NAV, "phase=pinned-guard-no-poster base=${scene.base}") }
    }

    /**
     * Composes the scene frame (poster under the page footer) off the main thread; the footer is
     * captured on the main thread (FooterCaptureTask) while the worker waits. The frame is cached
     * and delivered only while [epoch] is still the capture epoch, else [onFallback] runs.
     */
    internal fun prepareComposedCentralScene(bitmap: Bitmap, scene: CentralScene, epoch: Long, pinned: Boolean,
        onFallback: () -> Unit, onFrame: (TvCentralSceneCache.Frame) -> Unit) {
        val width = web.width.takeIf { it > 0 } ?: bitmap.width
        val height = web.height.takeIf { it > 0 } ?: bitmap.height
        centralExecutor.execute {
            val composed = runCatching {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { target ->
                    val canvas = Canvas(target)
                    // Centre-crop the poster as the theme background does.
                    val scale = maxOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
                    val dx = (width - bitmap.width * scale) / 2f
                    val dy = (height - bitmap.height * scale) / 2f
                    canvas.drawBitmap(bitmap, null, RectF(dx, dy, dx + bitmap.width * scale, dy + bitmap.height * scale), Paint(Paint.FILTER_BITMAP_FLAG))
                    val settled = AtomicBoolean(false)
                    val result = AtomicReference<Pair<Bitmap, String>?>()
                    val latch = CountDownLatch(1)
                    mainHandler.post(FooterCaptureTask(this, settled, epoch, scene.base, {}, result, latch))
                    if (!latch.await(FOOTER_WAIT_MS, TimeUnit.MILLISECONDS)) settled.set(true)
                    result.get()?.let { canvas.drawBitmap(it.first, 0f, 0f, null) }
                }
            }.getOrNull()
            mainHandler.post {
                if (composed == null || hostDisposed || epoch != centralSceneCaptureEpoch) {
                    onFallback()
                    return@post
                }
                val frame = TvCentralSceneCache.Frame(scene.base, scene.signature, composed)
                centralSceneCache().put(frame)
                Log.i(LOG_NAV, "phase=scene-composed base=${scene.base} pinned=$pinned")
                onFrame(frame)
            }
        }
    }

    // --- Catalog module and entry preview (CatalogLaunchStarter) ---
    internal var centralModuleLaunchPending: Boolean = false
    internal var centralThemeEntryTicket: String = ""
    internal var centralThemeEntryLoadingGeneration = 0L
    /** The entry generation that owns the loading layer now, 0 when none. */
    private var centralThemeEntryLoadingOwner = 0L

    /** Opens the catalog module through the handoff; a failed start undoes everything (CatalogLaunchStarter). */
    internal fun openCentralCatalogModule(intent: Intent) {
        if (hostDisposed || centralModuleLaunchPending) return
        centralModuleLaunchPending = true
        val generation = beginCentralThemeEntryLoading()
        val starter = CatalogLaunchStarter(this, intent, generation, LOG_NAV)
        // Active from the start on; a failed start resumes central and clears it again.
        startCentralHandoff(intent, "catalog", { centralModuleLaunchPending && !hostDisposed }) {
            centralCatalogModuleActive = true
            starter()
        }
    }

    internal fun beginCentralThemeEntryLoading(): Long {
        val generation = ++centralThemeEntryLoadingGeneration
        centralThemeEntryLoadingOwner = generation
        loadingLayer.visibility = View.VISIBLE
        return generation
    }

    internal fun cancelCentralThemeEntryLoading(generation: Long) {
        if (centralThemeEntryLoadingOwner != generation) return
        centralThemeEntryLoadingOwner = 0L
        loadingLayer.visibility = View.GONE
    }

    /** Offers the scene colour of the current theme as the child's entry cover. */
    internal fun offerCentralThemeEntryPreview(intent: Intent) {
        val frame = centralSceneCache().peek(centralSceneBase())
        val color = frame?.bitmap?.takeIf { !it.isRecycled }?.let { it.getPixel(it.width / 2, it.height / 2) } ?: Color.BLACK
        centralThemeEntryTicket = CentralThemeEntryPreview.offer(intent, color)
    }

    /** Records the central access handoff; the child checks the session generation in the shared auth preferences. */
    internal fun semanticHandoff(intent: Intent) {
        Log.i(LOG_NAV, "phase=semantic-handoff component=${intent.component?.className} generation=${centralSessionGeneration()}")
    }

    /** Stops the games music the page started for entering the module. */
    internal fun cancelCentralGamesMusic() {
        runCatching {
            web.evaluateJavascript(
                "(function(){var a=document.querySelectorAll('audio[data-tq-games-music]');for(var i=0;i<a.length;i++){a[i].pause();a[i].currentTime=0;}return a.length;})()",
                null
            )
        }
    }

    internal fun resumeAfterCentralCatalogModule() {
        centralCatalogModuleActive = false
        removeCentralReturnGuard()
        web.visibility = View.VISIBLE
        web.alpha = 1f
        if (nativeThemeVideoHostResumed) web.onResume()
        // The entry loading shown for the module ends with it.
        cancelCentralThemeEntryLoading(centralThemeEntryLoadingGeneration)
    }

    // --- Route child with results (CentralLaunchChildCallback, CentralRouteResultReceiver) ---
    /** The retained-roster lease the open route left with; null when the roster was not retained. */
    internal var centralRouteLease: RosterReturnLease? = null

    /** Opens a child for [owner] that reports back through a ResultReceiver; the roster is retained if it can be. */
    internal fun openCentralRoute(launch: Intent, owner: String, requestCode: Int?) {
        val route = CentralRoute(owner)
        centralRoute = route
        val receiver = CentralRouteResultReceiver(this, route, Handler(Looper.getMainLooper()))
        val launched = Ref.BooleanRef(); val captureDeadline = Ref.ObjectRef<Runnable?>()
        val callback = CentralLaunchChildCallback(launched, this, route, captureDeadline, launch, receiver, requestCode)
        // The lease is a page read: if it does not come in time the child starts without it.
        captureDeadline.element = Runnable { callback(null) }.also { mainHandler.postDelayed(it, ROUTE_CAPTURE_DEADLINE_MS) }
        val controller = dataRosterController
        val document = dataRosterDocumentNonce
        if (controller == null || !dataRosterBridgeAllowed(document)) {
            callback(null)
            return
        }
        readRosterReturnPacket(this) { packet ->
            callback(packet?.takeIf { dataRosterController === controller && dataRosterDocumentNonce == document }
                ?.let { RosterReturnLease(controller, document, it) })
        }
    }

    internal fun receiveRoute(route: CentralRoute, resultCode: Int, resultData: Bundle?) {
        if (centralRoute !== route || hostDisposed) return
        Log.i(LOG_NAV, "phase=route-result owner=${route.owner} code=$resultCode keys=${resultData?.keySet()}")
        // A child that refused (access denied, failed entry) leaves nothing to return to.
        if (resultCode == RESULT_CANCELED) centralRouteLease = null
    }

    // --- Theme banks work from the page (CentralBanksWork{Gate,Read}Action) ---
    internal val centralThemeDocumentGate = RemoteThemeDocumentGate()

    internal fun centralBanksRuntime(): RemoteThemeBanksRuntime = banksRuntime

    internal fun centralBanksReadCurrent(frame: RemoteThemeBanksRuntime.Snapshot): Boolean =
        !hostDisposed && banksRuntime.isCurrent(frame)

    /**
     * Runs banks [action] for the page [document] against a snapshot taken now; only the trusted
     * document gets a result, and with [requireOwner] only while the snapshot stays current.
     */
    internal fun centralBanksWork(document: String, requireOwner: Boolean, unavailable: Any,
        action: (RemoteThemeBanksRuntime, RemoteThemeBanksRuntime.Snapshot) -> Any): Any {
        // An untrusted document must not open a snapshot that would make the trusted page's stale.
        if (!centralThemeDocumentGate.allowed(document)) return unavailable
        val frame = centralBanksRuntime().snapshot(document) ?: return unavailable
        return synchronized(centralAuthLock) {
            natureThemeDownloads.withBanksSource(frame.source, CentralBanksWorkGateAction(this, document, unavailable, requireOwner, frame, action))
        }
    }

    // --- Theme downloads, clear and legacy select from the page (LegacyMutation*) ---
    /** The theme download manager is the remote theme runtime: catalog, package download, clear, static sources. */
    internal val natureThemeDownloads: RemoteThemeRuntime by lazy {
        RemoteThemeRuntime.create(this, NatureThemeAcceptFilter(this)).also { runtime ->
            // A committed package makes its theme selectable on the page without a restart.
            runtime.onCommitted = { id ->
                mainHandler.post { if (!hostDisposed) web.evaluateJavascript("window.tqCentralThemeInstalled&&tqCentralThemeInstalled(${JSONObject.quote(id)})", null) }
            }
        }
    }
    private val banksRuntime: RemoteThemeBanksRuntime by lazy { RemoteThemeRuntime.banks(this, natureThemeDownloads) }
    internal val dataRosterIntent: AtomicLong = AtomicLong()
    internal var dataRosterLegacyHandoff: Boolean = false

    /** Page bridge: download theme [id] (a legacy mutation of the package). */
    internal fun centralThemeDownload(token: String, id: String): Boolean =
        runCentralThemeMutation(token, id, false, CentralThemeDownload(this, id))

    /** Page bridge: clear the downloaded themes; the theme video lets go of its file first. */
    internal fun centralThemeClear(token: String): Boolean =
        runCentralThemeMutation(token, "clear", true, CentralThemeClearDownload(this))

    /** Page bridge: select theme [id] on the legacy path (no roster runtime request). */
    internal fun centralThemeSelectLegacy(token: String, id: String): Boolean =
        runCentralThemeMutation(token, id, false, CentralThemeSelectLegacy(this, id), select = id)

    /** The selection an accepted legacy select brings; the owner sync applies it only when the mutation finishes ok. */
    private var centralLegacySelection: String? = null

    /**
     * One legacy theme mutation for page document [token]: reserved on the roster controller
     * (LegacyMutationHold), run, then finished (LegacyMutationCompletion) only while the request is
     * still current. A refused hold runs nothing.
     */
    internal fun runCentralThemeMutation(token: String, id: String, releaseLegacy: Boolean, mutation: () -> Boolean, select: String? = null): Boolean {
        // Hold and completion run on the main thread; the mutation may wait on the theme host, so it runs on the caller's thread.
        // Whoever claims first decides: a hold that runs after the bridge gave up is rolled back, never left reserved.
        val claimed = AtomicBoolean(); val held = AtomicReference<((Boolean) -> Boolean)?>()
        val finish = onCentralMain<((Boolean) -> Boolean)?>(null) {
            if (!claimed.compareAndSet(false, true) || hostDisposed || token.isEmpty() || token != centralAuthDocument) return@onCentralMain null
            val controller = dataRosterController
            val intentAtStart = dataRosterIntent.get()
            val current: () -> Boolean = {
                !hostDisposed && token == centralAuthDocument && dataRosterController === controller && dataRosterIntent.get() == intentAtStart
            }
            val reservation = Ref.ObjectRef<RosterRuntimeController.LegacyMutation?>(); val completed = Ref.BooleanRef()
            if (!LegacyMutationHold(current, controller, token, id, reservation, releaseLegacy, this).invoke()) {
                Log.i(LOG_THEME, "phase=mutation-refused id=$id")
                return@onCentralMain null
            }
            { accepted: Boolean ->
                centralLegacySelection = select?.takeIf { accepted }
                try {
                    LegacyMutationCompletion(reservation, accepted, current, controller, completed, this).invoke()
                } finally {
                    centralLegacySelection = null
                }
            }.also { held.set(it) }
        }
        if (finish == null) {
            if (!claimed.compareAndSet(false, true)) mainHandler.post { held.get()?.invoke(false) }
            return false
        }
        val accepted = runCatching(mutation).getOrDefault(false)
        val ok = onCentralMain(false) { finish(accepted) }
        Log.i(LOG_THEME, "phase=mutation-finished id=$id accepted=$accepted ok=$ok")
        return ok
    }

    internal fun invalidateRosterMotionReturn() {
        rosterMotionReturn = null
    }

    /** After an accepted legacy mutation: the selection must name a theme that can still be shown (as a legacy select), and the roster follows it. */
    internal fun dataRosterSyncLegacyOwner() {
        centralLegacySelection?.let { centralThemePreferences.edit().putString("selected", it).apply() }
        val selected = RestoredThemeSelection(centralThemePreferences)()
        if (!CentralThemeSelectLegacy(this, selected)()) centralThemePreferences.edit().putString("selected", "original").apply()
        val now = RestoredThemeSelection(centralThemePreferences)()
        if (nativeThemeLastDocument.isNotEmpty()) attachNativeThemeVideo(nativeThemeLastDocument)
        dataRosterController?.let { controller ->
            if (dataRosterBridgeAllowed(dataRosterDocumentNonce)) controller.requestTheme(dataRosterDocumentNonce, now)
        }
    }

    /** Theme audio is the page's: every media element the page plays for the theme is paused. */
    internal fun stopNativeThemeAudio(reason: String): Boolean {
        if (hostDisposed) return true
        return runCatching {
            web.evaluateJavascript(
                "(function(){var a=document.querySelectorAll('audio');for(var i=0;i<a.length;i++)a[i].pause();return a.length;})()",
                null
            )
            Log.i(LOG_THEME, "phase=theme-audio-stopped reason=$reason")
            true
        }.getOrDefault(false)
    }

    private var nativeThemeVideoGeneration = 0L

    /**
     * Plays the selected theme's downloaded clip behind the page (bound to the page [document]), or the
     * bundled theme's pinned HEVC asset when the build ships it; without a clip a static theme shows its image.
     */
    internal fun attachNativeThemeVideo(document: String): Boolean {
        val selected = RestoredThemeSelection(centralThemePreferences)()
        val active = natureThemeDownloads.store.activeSnapshot()?.takeIf { it.theme?.id == selected }
        val media = active?.media
        if (media == null && (selected != RemoteThemeRuntime.BUNDLED_ID || !BundledDefaultTheme.nativeAssetAvailable(assets))) {
            showStaticTheme(selected)
            return releaseNativeThemeVideo("no-media").let { false }
        }
        val key = active?.variant?.asset?.sha256 ?: media?.name ?: BundledDefaultTheme.NATIVE_KEY
        nativeThemeVideoController?.takeIf { it.id == selected && it.key == key && it.request == document && !it.released }?.let { return true }
        releaseNativeThemeVideo("replace")
        val view = TextureView(this)
        centralContentRoot().addView(view, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The page shows the clip through its own transparent background.
        web.setBackgroundColor(Color.TRANSPARENT)
        nativeThemeVideoController = NativeThemeVideoController(view, selected, key, document, ++nativeThemeVideoGeneration) { player ->
            if (media != null) player.setDataSource(media.path)
            else assets.openFd(BundledDefaultTheme.nativeVariant().asset.path).use { player.setDataSource(it) }
        }
        nativeThemeLastDocument = document
        return true
    }

    private var staticThemeView: ImageView? = null
    private var staticThemeCancellation: PrivateStaticThemeProvider.Cancellation? = null

    /** A selected static (PNG) theme shows its verified image behind the page, decoded into the global pool. */
    private fun showStaticTheme(selected: String) {
        staticThemeCancellation?.cancel()
        staticThemeView?.setImageDrawable(null)
        val spec = natureThemeDownloads.staticThemeSpec(selected) ?: return
        val cancellation = PrivateStaticThemeProvider.Cancellation().also { staticThemeCancellation = it }
        centralExecutor.execute {
            val prepared = runCatching { natureThemeDownloads.isPreparedStaticThemeSource(spec) }.getOrDefault(false)
            val bitmap = if (prepared) runCatching { natureThemeDownloads.decodeStatic(this, spec, cancellation) }.getOrNull() else null
            bitmap ?: return@execute
            mainHandler.post {
                if (staticThemeCancellation !== cancellation || hostDisposed) return@post
                val view = staticThemeView ?: ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                    .also { staticThemeView = it; centralContentRoot().addView(it, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
                view.setImageBitmap(bitmap)
                web.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    internal fun releaseNativeThemeVideo(reason: String): Boolean {
        val controller = nativeThemeVideoController ?: return true
        if (!controller.release(reason)) return false
        (controller.view.parent as? ViewGroup)?.removeView(controller.view)
        nativeThemeVideoController = null
        return true
    }

    // --- Theme startup readiness and retry (CentralThemeStartupRetry) ---
    internal var centralThemeStartupGeneration: Long = 0L
    internal var centralThemeStartupProbePending: Boolean = false
    internal var startupStartedAt: Long = 0L
    private var centralThemeStartupPoll: Runnable? = null
    private var centralThemeStartupDeadline: Runnable? = null
    internal var centralThemeStartupRecovery: View? = null

    /** First startup attempt (onCreate): the same steps as a retry, under the current generation. */
    internal fun startCentralThemeStartup() {
        startupStartedAt = SystemClock.uptimeMillis()
        armCentralThemeStartupDeadline()
        ensureCentralThemeStartupPoll()
        requestCentralThemeStartupReady()
    }

    internal fun cancelCentralThemeStartupRecovery(remove: Boolean) {
        centralThemeStartupDeadline?.let { mainHandler.removeCallbacks(it) }
        centralThemeStartupPoll?.let { mainHandler.removeCallbacks(it) }
        centralThemeStartupDeadline = null
        centralThemeStartupPoll = null
        if (remove) {
            centralThemeStartupRecovery?.let { (it.parent as? ViewGroup)?.removeView(it) }
            centralThemeStartupRecovery = null
        }
    }

    internal fun showCentralThemeLoading(reason: String) {
        loadingLayer.visibility = View.VISIBLE
        loadingLayer.bringToFront()
        Log.i(LOG_THEME, "phase=theme-loading reason=$reason")
    }

    internal fun armCentralThemeStartupDeadline() {
        centralThemeStartupDeadline?.let { mainHandler.removeCallbacks(it) }
        val generation = centralThemeStartupGeneration
        val deadline = Runnable {
            if (hostDisposed || centralThemeStartupReady || generation != centralThemeStartupGeneration) return@Runnable
            // The attempt is over: no more probes until the user retries.
            centralThemeStartupPoll?.let { mainHandler.removeCallbacks(it) }
            centralThemeStartupPoll = null
            showCentralThemeStartupRecovery()
        }
        centralThemeStartupDeadline = deadline
        mainHandler.postAtTime(deadline, startupStartedAt + STARTUP_DEADLINE_MS)
    }

    internal fun ensureCentralThemeStartupPoll() {
        if (centralThemeStartupPoll != null) return
        val generation = centralThemeStartupGeneration
        val poll = object : Runnable {
            override fun run() {
                if (hostDisposed || centralThemeStartupReady || generation != centralThemeStartupGeneration || centralThemeStartupPoll !== this) return
                if (!centralThemeStartupProbePending) requestCentralThemeStartupReady()
                mainHandler.postDelayed(this, STARTUP_POLL_MS)
            }
        }
        centralThemeStartupPoll = poll
        mainHandler.postDelayed(poll, STARTUP_POLL_MS)
    }

    /**
     * One probe: the page's theme presentation; a ready answer binds the native theme to the document and dismisses
     * startup. After startup it binds each new home document (a reloaded page) the same way, with no startup steps.
     */
    internal fun requestCentralThemeStartupReady() {
        // The blank first document is no page to bind to: probe only once the home document is known.
        if (hostDisposed || (centralThemeStartupReady && nativeThemeLastDocument == centralAuthDocument) ||
            centralThemeStartupProbePending || centralAuthDocument.isEmpty()) return
        centralThemeStartupProbePending = true
        val generation = centralThemeStartupGeneration
        val document = centralAuthDocument
        try {
            web.evaluateJavascript(centralPresentationScript(document)) { raw ->
                if (generation != centralThemeStartupGeneration) return@evaluateJavascript
                centralThemeStartupProbePending = false
                val packet = parseCentralJson(raw) ?: return@evaluateJavascript
                if (hostDisposed || document != centralAuthDocument || !packet.optBoolean("ready") ||
                    packet.optString("document") != document ||
                    packet.optString("selected") != centralThemePreferences.getString("selected", "original")
                ) return@evaluateJavascript
                nativeThemeLastDocument = document
                attachNativeThemeVideo(document)
                if (centralThemeStartupReady) {
                    Log.i(LOG_THEME, "phase=document-bound")
                    return@evaluateJavascript
                }
                centralThemeStartupReady = true
                cancelCentralThemeStartupRecovery(remove = true)
                loadingLayer.visibility = View.GONE
                dismissStartupOverlay()
                Log.i(LOG_THEME, "phase=startup-ready generation=$generation")
            }
        } catch (error: Exception) {
            centralThemeStartupProbePending = false
        }
    }

    private fun showCentralThemeStartupRecovery() {
        loadingLayer.visibility = View.GONE
        if (centralThemeStartupRecovery != null) return
        val retry = Button(this).apply {
            text = "Tentar novamente"
            setOnClickListener { CentralThemeStartupRetry(this@MainActivity).invoke() }
        }
        centralContentRoot()
            .addView(retry, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        retry.requestFocus()
        centralThemeStartupRecovery = retry
        Log.i(LOG_THEME, "phase=startup-recovery generation=$centralThemeStartupGeneration")
    }

    // --- Page bridge (CentralAuthBridge delegates here) and the lifecycle steps ---
    /** A JavaBridge call runs its step on the main thread and waits briefly; [fallback] when it cannot. */
    internal fun <T> onCentralMain(fallback: T, action: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return action()
        val task = FutureTask(action)
        mainHandler.post(task)
        return runCatching { task.get(BRIDGE_WAIT_MS, TimeUnit.MILLISECONDS) }.getOrDefault(fallback)
    }

    /** The page opens a destination: the catalog module, or the music stage as a route that reports back. */
    internal fun bridgeOpenCentralDestination(document: String, owner: String): Boolean = onCentralMain(false) {
        if (hostDisposed || document.isEmpty() || document != centralAuthDocument) return@onCentralMain false
        when (owner) {
            "catalog" -> if (centralModuleLaunchPending) false else {
                openCentralCatalogModule(Intent(this, LaunchesTvActivity::class.java).putExtra("owner", owner))
                true
            }
            "music" -> {
                val launch = Intent(this, MusicStageActivity::class.java).putExtra("owner", owner)
                startCentralHandoff(launch, owner, { !hostDisposed }) { openCentralRoute(launch, owner, MUSIC_ROUTE_REQUEST_CODE) }
                true
            }
            else -> false
        }
    }

    /** Banks bridge calls answer JSON text; a refused document or stale snapshot answers "unavailable". */
    internal fun bridgeCentralBanks(document: String, requireOwner: Boolean, action: (RemoteThemeBanksRuntime, RemoteThemeBanksRuntime.Snapshot) -> Any): String =
        runCatching { centralBanksWork(document, requireOwner, BANKS_UNAVAILABLE, action).toString() }.getOrDefault(BANKS_UNAVAILABLE)

    private val centralLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (!centralThemeStartupReady && centralThemeStartupPoll == null) startCentralThemeStartup()
        }
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityResumed(activity: Activity) = Unit
        override fun onActivityPostResumed(activity: Activity) {
            // Back from the catalog module (it was started, so nothing is pending any more).
            if (centralCatalogModuleActive && !centralModuleLaunchPending) resumeAfterCentralCatalogModule()
        }
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    init {
        registerActivityLifecycleCallbacks(centralLifecycleCallbacks)
    }

    /** BACK on central: the discover screen goes back in the page under a captured cover, else the ordinary back. */
    @Deprecated("Activity back handling")
    override fun onBackPressed() = onCentralBack { finishCentralBack() }

    /** The ordinary BACK of central, as the activity would do it without the page. */
    @Suppress("DEPRECATION")
    private fun finishCentralBack() = super.onBackPressed()

    class CentralRoute(val owner: String)

    data class CentralScene(val base: String, val signature: String)

    /** The page footer band captured over a scene: [height] px of the page bottom. */
    data class CentralSceneFooter(val height: Int)

    data class RosterReturnLease(val controller: RosterRuntimeController, val document: String, val packet: JSONObject)

    // Live channels: a newer launch generation supersedes an older scheduled launch.
    internal var centralDestinationLaunchGeneration = 0L
    internal var nativeLiveActive = false
    internal var nativeLiveLaunchPending = false
    internal val nativeLiveRequestCode = NATIVE_LIVE_REQUEST_CODE
    /** Entry-loading generation of the last live launch; the live result ends it. */
    private var nativeLiveEntryLoading = 0L

    // Data roster: one controller per roster document, compared by identity.
    internal var dataRosterController: RosterRuntimeController? = null
    internal var dataRosterDocumentNonce = ""
    /** The pending roster motion return; invalidateRosterMotionReturn clears it. */
    internal var rosterMotionReturn: RosterMotionReturn? = null
    /** The roster proof the last reveal wait accepted; the cold-motion retry freezes it. */
    private var dataRosterProof: JSONObject? = null
    private var rosterRuntimeStamp = 0L

    // Central route: non-null while a child route is open (its lease is centralRouteLease).
    internal var centralRoute: CentralRoute? = null
    private var retainedRosterRoute: CentralRoute? = null
    private var retainedRosterRequest = 0L

    // Theme startup and serving.
    internal var startupDismissed = false
    internal var centralThemeStartupReady = false
    internal var centralCatalogModuleActive = false
    internal val privateRemoteThemeCanary = PrivateRemoteThemeCanary()
    /** Identity of the current reveal wait; a newer wait makes every older check stale. */
    private var centralRevealStamp = 0L
    private var centralRevealNext: (() -> Unit)? = null
    /** Identity of the current lite-web wake poll. */
    private var webViewPollStamp = 0L
    private var startupPoster: ImageView? = null

    /** Captured roster motion; only its identity matters. */
    internal class RosterMotionReturn(val document: String, val id: String)

    /** The session generation as the page's bridge reads it (String, like `AndroidPlayer.centralAuthGeneration()`). */
    private fun centralSessionGeneration(): String =
        synchronized(centralAuthLock) { authPrefs.getLong(CentralAuthBridge.KEY_GENERATION, 0L).toString() }

    internal fun centralAuthCurrent(account: String): Boolean = synchronized(centralAuthLock) {
        account == authPrefs.getLong(CentralAuthBridge.KEY_GENERATION, 0L).toString() &&
            !authPrefs.getBoolean(CentralAuthBridge.KEY_SIGNED_OUT, false)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        loadCentralThemeStartupPoster()
        (web.parent as ViewGroup).addView(buildSourceToggles(), FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
    }

    /** Schedules OpenNativeChannelsLaunch, which re-checks this generation and the session captured now. */
    internal fun openNativeChannels(owner: String) {
        if (hostDisposed || isFinishing) return
        val cleanOwner = owner.trim().ifEmpty { "channels-central" }
        val generation = ++centralDestinationLaunchGeneration
        nativeLiveActive = true
        nativeLiveLaunchPending = true
        val entryLoading = beginCentralThemeEntryLoading().also { nativeLiveEntryLoading = it }
        Log.i(LOG_NAV, "phase=live-open owner=$cleanOwner generation=$generation")
        val launch = OpenNativeChannelsLaunch(generation, this, entryLoading, centralSessionGeneration(), cleanOwner)
        mainHandler.post { launch() }
    }

    /** The central handoff (page prepare, cover, deadline); it runs `open` only if `isCurrent` still holds then. */
    internal fun handoffCentralDestination(intent: Intent, isCurrent: () -> Boolean, open: () -> Unit) {
        Log.i(LOG_NAV, "phase=handoff component=${intent.component?.shortClassName}")
        startCentralHandoff(intent, intent.getStringExtra("owner").orEmpty(), isCurrent, open)
    }

    /** After an aborted launch: the handoff cover comes off and the page is the only frame again. */
    internal fun restoreCentralPortalSingleFrame() {
        if (hostDisposed) return
        removeCentralReturnGuard()
        web.alpha = 1f
        web.visibility = View.VISIBLE
        web.requestFocus()
    }

    /** Low-end recovery: resumes the lite WebView and, once it is ready, shows `destination` in the page. */
    internal fun wakeLiteWebForDestination(destination: String) {
        web.onResume()
        web.resumeTimers()
        val completed = Ref.BooleanRef()
        val poll = Ref.ObjectRef<Runnable?>()
        val show = { web.evaluateJavascript("window.tqShowDestination&&tqShowDestination(${JSONObject.quote(destination)})", null) }
        poll.element = WebViewPoll(completed, web, poll, ++webViewPollStamp, show, SystemClock.uptimeMillis() + REVEAL_WAIT_MS, { web.requestLayout() }, { web.onResume() }, this)
        mainHandler.post(poll.element!!)
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == nativeLiveRequestCode) {
            // Access denied answers RESULT_CANCELED; either way the live state ends and central comes back.
            nativeLiveActive = false
            nativeLiveLaunchPending = false
            Log.i(LOG_NAV, "phase=live-result code=$resultCode")
            cancelCentralThemeEntryLoading(nativeLiveEntryLoading)
            beginCentralLiveReturn()
        }
    }

    /** Back from a route child: the retained roster return when a lease was kept, else the ordinary return (after onResume). */
    override fun onRestart() {
        super.onRestart()
        val route = centralRoute ?: return
        mainHandler.post {
            val lease = centralRouteLease
            if (centralRoute !== route) return@post
            if (lease != null) resumeRetainedRosterReturn(route, lease) else endCentralRoute(route, "result")
        }
    }

    internal fun dataRosterBridgeAllowed(document: String): Boolean =
        document.isNotEmpty() && document == dataRosterDocumentNonce && centralThemeDocumentGate.allowed(document)

    internal fun dataRosterCanPresent(): Boolean = dataRosterController != null && nativeThemeVideoHostResumed && !hostDisposed

    /** A roster proof or packet is ready when the page says so for the document the controller is bound to. */
    internal fun dataRosterPresentationReady(proof: JSONObject): Boolean {
        val controller = dataRosterController ?: return false
        return proof.optBoolean("ready") && proof.optString("document") == controller.document &&
            controller.document == dataRosterDocumentNonce
    }

    internal fun rosterMotionReturnCurrent(value: RosterMotionReturn): Boolean = rosterMotionReturn === value

    /** The roster page announces its (gate-trusted) document and runtime: binds a controller, then probes the runtime. */
    internal fun dataRosterAttach(document: String, runtime: String): Boolean {
        if (hostDisposed || !centralThemeDocumentGate.allowed(document) || runtime.isBlank()) return false
        val controller = RosterRuntimeController(document, web)
        dataRosterController = controller
        dataRosterDocumentNonce = document
        dataRosterIntent.incrementAndGet()
        val stamp = ++rosterRuntimeStamp
        val paused = !nativeThemeVideoHostResumed
        val oldHome = web.url.orEmpty()
        // The probe may wake a paused page and switch its appearance; the callback undoes both on a mismatch.
        if (paused) web.onResume()
        web.evaluateJavascript(
            "(function(){var r=window.tqRoster;return r&&r.boot?r.boot(${JSONObject.quote(document)},${JSONObject.quote(runtime)}):null})()",
            RuntimeProbeCallback(this, runtime, document, web, oldHome, RestoredThemeSelection(centralThemePreferences)(), paused, oldHome.isNotEmpty(), stamp)
        )
        return true
    }

    private fun awaitRosterRuntime(controller: RosterRuntimeController, runtime: String) {
        val pending = Ref.ObjectRef<Runnable?>()
        val now = SystemClock.uptimeMillis()
        pending.element = RosterRuntimeCheck(now, this, pending, Ref.BooleanRef(), controller, controller.document, runtime, now + REVEAL_WAIT_MS, "roster-runtime")
        mainHandler.post(pending.element!!)
    }

    /** Startup restore of the persisted selection, issued once per document and again after a cancel. */
    private fun restoreDataRosterStartupTheme(controller: RosterRuntimeController) {
        val id = RestoredThemeSelection(centralThemePreferences)()
        val retried = RetryCancelledStartupAction(controller, controller.document, id, !controller.startupRestoreRequested)()
        Log.i(LOG_NAV, "phase=roster-startup-restore id=$id issued=$retried")
    }

    /** A theme choice from the roster page (any thread): judged on the main thread against the intent and account captured now. */
    internal fun dataRosterRequestTheme(token: String, selected: String) {
        val controller = dataRosterController ?: return
        val valid = RosterRequestValidity(this, controller, token, dataRosterIntent.get(), centralSessionGeneration())
        val request = RosterThemeRequest(controller, token, selected)
        mainHandler.post {
            val accepted = valid() && request()
            if (accepted) {
                centralThemePreferences.edit().putString("selected", selected).apply()
                // The chosen theme shows at once, bound to the roster's document, as after a legacy mutation.
                attachNativeThemeVideo(controller.document)
            }
            Log.i(LOG_NAV, "phase=roster-request id=$selected accepted=$accepted")
        }
    }

    /** After the startup cover: the motion retry holds only while everything captured now and this motion return still hold. */
    private fun coldMotionRetry(proof: JSONObject?): () -> Unit {
        val controller = dataRosterController
        if (proof == null || controller == null || !dataRosterPresentationReady(proof)) return RetryColdMotionNoop
        val frozen = JSONObject(proof.toString())
        val motion = RosterMotionReturn(dataRosterDocumentNonce, frozen.optString("id")).also { rosterMotionReturn = it }
        val motionCurrent = RosterMotionReturnCheck(this, motion)
        val current = RetryColdMotionCurrent(centralThemeStartupGeneration, this, centralSessionGeneration(), controller,
            dataRosterDocumentNonce, dataRosterIntent.get(), web, frozen)
        return RetryColdMotionAction({ motionCurrent() && current() }, controller, dataRosterDocumentNonce, frozen)
    }

    internal fun centralRootViewCurrent(owner: WebView): Boolean = owner === web && owner.isAttachedToWindow && !hostDisposed

    /** Loads the startup poster of the persisted theme; StartupPosterInstaller prefers the legacy scene cache. */
    private fun loadCentralThemeStartupPoster() {
        val base = RestoredThemeSelection(centralThemePreferences)()
        centralThemePosterLoader().load(base, { source, bitmap -> StartupPosterInstaller(centralSceneCache(), base, this, source)(bitmap) },
            { Log.i(LOG_RETURN, "phase=startup-poster-missing base=$base") })
    }

    internal fun showCentralThemeStartupPosterInstall(base: String, source: TvCentralThemePosterLoader.Source, bitmap: Bitmap, cacheHit: Boolean) {
        if (hostDisposed || base != RestoredThemeSelection(centralThemePreferences)()) return
        val image = startupPoster ?: ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }.also {
            val root = web.parent as ViewGroup
            root.addView(it, root.indexOfChild(web) + 1, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            startupPoster = it
        }
        image.setImageBitmap(bitmap)
        Log.i(LOG_RETURN, "phase=startup-poster base=$base source=$source cacheHit=$cacheHit")
        awaitCentralReveal(image, strictRoster = dataRosterController != null)
    }

    /** Waits for the WebView, a settled page and the painted roster image before taking `image` off; gives up at the deadline. */
    internal fun awaitCentralReveal(image: ImageView, strictRoster: Boolean) {
        val stamp = ++centralRevealStamp
        val deadline = SystemClock.uptimeMillis() + REVEAL_WAIT_MS
        val poll = Ref.ObjectRef<Runnable?>()
        val settled = {
            centralRevealNext = {
                val check = Ref.ObjectRef<Runnable?>()
                check.element = RosterImageCheck(Ref.BooleanRef(), this, strictRoster, Ref.BooleanRef(), image, stamp, check,
                    Ref.IntRef(), Ref.IntRef(), { revealCentral(stamp, image, true) }, deadline, Ref.LongRef())
                mainHandler.post(check.element!!)
            }
            readCentralBodyKey { key ->
                mainHandler.post(PageStabilityCheck(this, stamp, Ref.BooleanRef(), Ref.BooleanRef(), key, Ref.ObjectRef(), "", key, deadline))
            }
        }
        poll.element = WebViewReadyCheck(Ref.BooleanRef(), stamp, this, settled, poll, { web.requestLayout() }, web, deadline, "reveal",
            { revealCentral(stamp, image, false) })
        mainHandler.post(poll.element!!)
    }

    private fun readCentralBodyKey(onKey: (String) -> Unit) =
        web.evaluateJavascript(BODY_KEY_SCRIPT) { raw -> onKey(raw?.takeUnless { it == "null" }.orEmpty().trim('"')) }

    private fun revealCentral(stamp: Long, image: ImageView, ready: Boolean) {
        if (stamp != centralRevealStamp || hostDisposed) return
        centralRevealNext = null
        (image.parent as? ViewGroup)?.removeView(image)
        if (startupPoster === image) startupPoster = null
        Log.i(LOG_RETURN, "phase=reveal ready=$ready")
        // Given up: there is no proof to freeze, so nothing is retried.
        val retry = if (ready) coldMotionRetry(dataRosterProof) else RetryColdMotionNoop
        mainHandler.post { retry() }
    }

    internal fun retainedRosterLeaseCurrent(route: CentralRoute?): Boolean {
        val lease = centralRouteLease
        return route != null && retainedRosterRoute === route && lease != null &&
            lease.controller === dataRosterController && lease.document == dataRosterDocumentNonce
    }

    /** Starts the retained roster return for `route`: reads the roster packet the WebView kept during the child. */
    internal fun resumeRetainedRosterReturn(route: CentralRoute, lease: RosterReturnLease) {
        val request = ++retainedRosterRequest
        retainedRosterRoute = route
        centralRouteLease = lease
        val deadline = SystemClock.uptimeMillis() + RETURN_WAIT_MS
        readRosterReturnPacket(this,
            RetainedRosterPacketReceiver(lease, this, request, this, route, deadline, SystemClock.elapsedRealtime()))
    }

    /** One-shot draw listener on the root view, bounded by a timeout; `ready` runs only while `wait` holds. */
    internal fun observeCentralRootDraw(wait: () -> Boolean, ready: () -> Unit, fallback: () -> Unit) {
        val root = window.decorView
        val settled = Ref.BooleanRef()
        lateinit var listener: ViewTreeObserver.OnDrawListener
        val timeout = Runnable {
            if (settled.element) return@Runnable
            settled.element = true
            root.viewTreeObserver.removeOnDrawListener(listener)
            fallback()
        }
        listener = ViewTreeObserver.OnDrawListener {
            if (!settled.element) {
                settled.element = true
                mainHandler.removeCallbacks(timeout)
                // A draw listener cannot be removed while drawing: finish on the next turn.
                mainHandler.post {
                    root.viewTreeObserver.removeOnDrawListener(listener)
                    if (wait()) ready() else fallback()
                }
            }
        }
        root.viewTreeObserver.addOnDrawListener(listener)
        mainHandler.postDelayed(timeout, ROOT_DRAW_WAIT_MS)
        root.invalidate()
    }

    internal fun completeRetainedReturn(packet: JSONObject): Boolean {
        val route = centralRoute ?: return false
        endCentralRoute(route, "retained document=${packet.optString("document")}")
        return true
    }

    /** Ends `route` if it is still the open one: the retained return is invalidated and the portal shown. */
    private fun endCentralRoute(route: CentralRoute, how: String) {
        if (centralRoute !== route) return
        centralRoute = null
        retainedRosterRoute = null
        centralRouteLease = null
        retainedRosterRequest++
        restoreCentralPortalSingleFrame()
        Log.i(LOG_NAV, "phase=route-end how=$how")
    }

    /** The ordinary (non-retained) roster return: asks the page to return to the lease's packet, one script per attempt. */
    private fun sendRosterReturn(route: CentralRoute, lease: RosterReturnLease, attempt: Long, deadline: Long, shownAt: Long) {
        if (centralRoute !== route || hostDisposed) return
        web.evaluateJavascript("(function(){var r=window.tqRoster;return r&&r.returnTo?r.returnTo(${lease.packet}):null})()",
            RosterReturnCallback(this, route, this, attempt, deadline, lease, shownAt))
    }

    private fun buildSourceToggles(): LinearLayout {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val sourceText = TextView(this).apply { setTextColor(Color.WHITE) }
        LIVE_SOURCES.forEach { (label, value) -> row.addView(Button(this).apply { text = label; tag = value }) }
        row.addView(sourceText)
        armSourceToggles(row, sourceText)
        return row
    }

    /** Gives each toggle the look and a listener for the persisted source; re-armed after every change, since listeners capture `checked`. */
    internal fun armSourceToggles(row: ViewGroup, sourceText: TextView) {
        val current = liveSource()
        for (i in 0 until row.childCount) {
            val button = row.getChildAt(i) as? Button ?: continue
            val value = button.tag as? String ?: continue
            val checked = value == current
            strokeSourceToggle(button, checked)
            button.setOnClickListener(SourceToggleClickListener(checked, button, sourceText, this, button.text.toString(), value))
            if (checked) sourceText.text = "Fonte: ${button.text}"
        }
    }

    /** The live source the channels open with ("iptv" or "p2p"), kept in the app settings. */
    internal fun liveSource(): String =
        getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE).getString(LIVE_SOURCE_KEY, "iptv") ?: "iptv"

    companion object {
        /** Composed scenes are kept for the process, so a recreated home starts from the cached scene. */
        private var processSceneCache: TvCentralSceneCache? = null
        internal const val AUTH_PREFS = "central_auth"
        internal const val CENTRAL_THEME_PREFS = "central_theme"
        /** App settings file; "portal_origin" points the portal calls (page and native) at a server. */
        private const val TAG_SHELL = "TQCentralHome"
        internal const val SETTINGS_PREFS = "central_settings"
        internal const val PORTAL_ORIGIN_KEY = "portal_origin"
        internal const val DEFAULT_PORTAL_ORIGIN = "http://127.0.0.1:8787"

        /** The portal origin from the settings, without a trailing slash (also used by the launches feed). */
        internal fun portalOrigin(context: Context): String =
            context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
                .getString(PORTAL_ORIGIN_KEY, DEFAULT_PORTAL_ORIGIN).orEmpty().trim().trimEnd('/')
                .ifEmpty { DEFAULT_PORTAL_ORIGIN }

        internal const val LOG_RETURN = "TQCentralReturn"
        internal const val LOG_NAV = "TQCentralNav351"
        internal const val LOG_THEME = "TQCentralTheme"
        /** The child starts at the latest this long after the handoff began, whatever has not answered. */
        internal const val HANDOFF_DEADLINE_MS = 1_200L
        internal const val PINNED_GUARD_DEADLINE_MS = 700L
        internal const val FOOTER_WAIT_MS = 400L
        internal const val ROUTE_CAPTURE_DEADLINE_MS = 600L
        internal const val STARTUP_DEADLINE_MS = 12_000L
        internal const val STARTUP_POLL_MS = 250L
        internal const val BRIDGE_WAIT_MS = 2_000L
        internal const val MUSIC_ROUTE_REQUEST_CODE = 3520
        internal const val BANKS_UNAVAILABLE = "{\"ok\":false,\"error\":\"unavailable\"}"
        /** The ResultReceiver a route child reports to. */
        internal const val EXTRA_ROUTE_RESULT = "tq_route_result"
        /** The footer band is the bottom eighth of the page. */
        private const val FOOTER_BAND_DIVISOR = 8

        /** An evaluateJavascript result as a JSON object: the object itself or a string holding one; else null. */
        internal fun parseCentralJson(raw: String?): JSONObject? = runCatching {
            when (val value = JSONTokener(raw ?: return null).nextValue()) {
                is JSONObject -> value
                is String -> JSONObject(value)
                else -> null
            }
        }.getOrNull()

        /** The page's theme presentation for [document]: its own answer if it has one, else what the DOM shows. */
        internal fun centralPresentationScript(document: String): String =
            "(function(d){var f=window.tqCentralThemePresentation;if(typeof f==='function'){try{var p=f(d);if(p)return p;}catch(_){}}" +
                "var e=document.documentElement;return {document:d,selected:(e&&e.getAttribute('data-tq-theme'))||'original'," +
                "ready:document.readyState==='complete'&&document.visibilityState==='visible'};})(${JSONObject.quote(document)})"

        internal fun captureFooterOnMainThread(activity: MainActivity, settled: AtomicBoolean, stamp: Long, key: String,
            onDone: () -> Unit, result: AtomicReference<Pair<Bitmap, String>?>, latch: CountDownLatch) {
            // The waiter gave up: nothing is captured, the latch only opens.
            if (settled.get()) {
                latch.countDown()
                return
            }
            // Whoever settles first publishes and opens the latch, exactly once.
            val publish: (Pair<Bitmap, String>?) -> Unit = { value ->
                if (settled.compareAndSet(false, true)) {
                    result.set(value)
                    latch.countDown()
                }
            }
            val scene = activity.centralScene
            val web = activity.web
            val footer = CentralSceneFooter(web.height / FOOTER_BAND_DIVISOR)
            val pixels = TvCentralFooterProjection.project(web, footer.height, web.width, web.height)
            if (activity.hostDisposed || scene == null || scene.base != key || stamp != activity.centralSceneCaptureEpoch || pixels == null) {
                publish(null)
                onDone()
                return
            }
            try {
                val bitmap = Bitmap.createBitmap(pixels.source.width(), pixels.source.height(), Bitmap.Config.ARGB_8888)
                val overlay = Bitmap.createBitmap(web.width, web.height, Bitmap.Config.ARGB_8888)
                web.evaluateJavascript(
                    "(function(){var f=document.querySelector('[data-tq-footer],footer');if(!f)return {present:false};" +
                        "var r=f.getBoundingClientRect();return {present:r.height>0,bottom:r.bottom,viewport:window.innerHeight};})()",
                    FooterScriptCallback(
                        activity, stamp, scene, footer, pixels, bitmap, overlay, publish,
                        SystemClock.uptimeMillis() + FOOTER_WAIT_MS, !web.isHardwareAccelerated, onDone
                    )
                )
            } catch (error: Exception) {
                publish(null)
                onDone()
            }
        }

        internal fun onFooterScriptResult(activity: MainActivity, stamp: Long, scene: CentralScene,
            footer: CentralSceneFooter, pixels: TvCentralFooterProjection.Pixels, bitmap: Bitmap, overlay: Bitmap,
            onResult: (Pair<Bitmap, String>?) -> Unit, deadline: Long, legacyViewOnly: Boolean, onDone: () -> Unit, raw: String?) {
            val packet = parseCentralJson(raw)
            // Usable only while the scene is current, in time, and the page footer sits at the bottom of the page.
            val usable = packet != null && packet.optBoolean("present") &&
                packet.optDouble("bottom", -1.0) >= packet.optDouble("viewport", 0.0) - 1.0 &&
                !activity.hostDisposed && stamp == activity.centralSceneCaptureEpoch &&
                activity.centralScene == scene && SystemClock.uptimeMillis() <= deadline
            if (!usable) {
                onResult(null)
                onDone()
                return
            }
            // Without a hardware surface PixelCopy has nothing to copy: the view draws its own footer band.
            val page = !legacyViewOnly
            val listener = FooterPixelCopyListener(stamp, activity, footer, pixels, deadline, page, onDone, scene, bitmap, onResult, overlay)
            try {
                if (page) {
                    PixelCopy.request(activity.window, pixels.source, bitmap, listener, activity.mainHandler)
                } else {
                    val location = IntArray(2)
                    activity.web.getLocationInWindow(location)
                    val canvas = Canvas(bitmap)
                    canvas.translate((location[0] - pixels.source.left).toFloat(), (location[1] - pixels.source.top).toFloat())
                    activity.web.draw(canvas)
                    listener.onPixelCopyFinished(PixelCopy.SUCCESS)
                }
            } catch (error: Exception) {
                onResult(null)
                onDone()
            }
        }

        internal fun onFooterPixelCopyFinished(stamp: Long, activity: MainActivity, footer: CentralSceneFooter,
            pixels: TvCentralFooterProjection.Pixels, deadline: Long, page: Boolean, onDone: () -> Unit, scene: CentralScene,
            bitmap: Bitmap, onResult: (Pair<Bitmap, String>?) -> Unit, overlay: Bitmap, result: Int) {
            if (result == PixelCopy.SUCCESS && !activity.hostDisposed && stamp == activity.centralSceneCaptureEpoch &&
                activity.centralScene == scene && SystemClock.uptimeMillis() <= deadline
            ) {
                Canvas(overlay).drawBitmap(bitmap, null, pixels.target, Paint(Paint.FILTER_BITMAP_FLAG))
                onResult(overlay to "${scene.signature}#footer${footer.height}${if (page) "" else "-view"}")
            } else {
                onResult(null)
            }
            onDone()
        }

        internal fun checkLiveReturn(completed: Ref.BooleanRef, stamp: Long, token: String, activity: MainActivity,
            ticket: TvCentralLiveReturnPolicy.Ticket, timeout: Ref.ObjectRef<Runnable?>, checking: Ref.BooleanRef,
            attempt: Ref.IntRef, shownAt: Ref.LongRef, pollCount: Ref.IntRef, phase: String, poll: Ref.ObjectRef<Runnable?>) {
            if (completed.element || checking.element || !awaitCompleteCentralCurrent(activity, ticket)) return
            checking.element = true
            attempt.element += 1
            val callback = LiveReturnCallback(
                completed, activity, attempt, timeout, activity.centralLiveReturnScrollApplied,
                attempt.element <= TvCentralLiveReturnPolicy.SCROLL_ATTEMPTS, ticket, token, stamp, shownAt, pollCount, poll
            )
            val target = activity.centralReturnSnapshot?.optJSONObject("state")?.optInt("scrollY", -1) ?: -1
            Log.i(LOG_RETURN, "phase=live-return-check step=$phase epoch=${ticket.epoch} attempt=${attempt.element}")
            try {
                activity.web.evaluateJavascript(
                    "(function(t,y){var f=window.tqCentralLiveReturn,p=null;try{if(typeof f==='function')p=f(t);}catch(_){}" +
                        "var s=document.scrollingElement||document.documentElement,b=document.body;" +
                        "return {token:t,target:y,ready:document.readyState==='complete'&&!(p&&p.ready===false)," +
                        "shown:document.visibilityState==='visible'&&!!b&&b.getBoundingClientRect().height>0," +
                        "scrollY:Math.round(window.scrollY||(s&&s.scrollTop)||0)};})(${JSONObject.quote(token)},$target)"
                ) { raw ->
                    // The answer ends this check whatever it says, so the next check may run.
                    checking.element = false
                    callback.onReceiveValue(raw)
                }
            } catch (error: Exception) {
                checking.element = false
                poll.element?.let { activity.mainHandler.postDelayed(it, TvCentralLiveReturnPolicy.CHECK_INTERVAL_MS) }
            }
        }

        internal fun onLiveReturnResult(completed: Ref.BooleanRef, activity: MainActivity, attempt: Ref.IntRef,
            timeout: Ref.ObjectRef<Runnable?>, scrollApplied: Ref.BooleanRef, allowScroll: Boolean,
            ticket: TvCentralLiveReturnPolicy.Ticket, token: String, stamp: Long, shownAt: Ref.LongRef, pollCount: Ref.IntRef,
            poll: Ref.ObjectRef<Runnable?>, raw: String?) {
            if (completed.element || !awaitCompleteCentralCurrent(activity, ticket)) return
            val packet = parseCentralJson(raw)?.takeIf { it.optString("token") == token }
            val now = SystemClock.uptimeMillis()
            val shown = packet?.optBoolean("shown") == true
            if (shown && shownAt.element == 0L) shownAt.element = now
            val target = packet?.optInt("target", -1) ?: -1
            val scrollY = packet?.optInt("scrollY", 0) ?: 0
            // Past the early checks the scroll is the user's and no longer has to match.
            val scrolled = target < 0 || abs(scrollY - target) <= 2 || !allowScroll
            if (packet != null && shown && packet.optBoolean("ready") && scrolled) {
                completed.element = true
                timeout.element?.let { activity.mainHandler.removeCallbacks(it) }
                timeout.element = null
                poll.element?.let { activity.mainHandler.removeCallbacks(it) }
                poll.element = null
                activity.centralLiveReturnRecheck = null
                Log.i(LOG_RETURN, "phase=live-return-confirmed epoch=${ticket.epoch} attempt=${attempt.element} polls=${pollCount.element} after=${now - stamp}")
                awaitCompleteCentral(activity, ticket)
                return
            }
            if (shown && allowScroll && !scrollApplied.element && target >= 0) {
                scrollApplied.element = true
                runCatching { activity.web.evaluateJavascript("window.scrollTo(0,$target)", null) }
            }
            pollCount.element += 1
            poll.element?.let { activity.mainHandler.postDelayed(it, TvCentralLiveReturnPolicy.CHECK_INTERVAL_MS) }
        }

        internal fun pollLiveReturn(completed: Ref.BooleanRef, activity: MainActivity,
            ticket: TvCentralLiveReturnPolicy.Ticket, attempt: Ref.IntRef, shownAt: Ref.LongRef, timeout: Runnable,
            poll: Ref.ObjectRef<Runnable?>) {
            if (completed.element || !awaitCompleteCentralCurrent(activity, ticket)) return
            val shownFor = if (shownAt.element > 0L) SystemClock.uptimeMillis() - shownAt.element else 0L
            if (attempt.element >= TvCentralLiveReturnPolicy.MAX_ATTEMPTS || shownFor >= TvCentralLiveReturnPolicy.SHOWN_BUDGET_MS) {
                activity.mainHandler.removeCallbacks(timeout)
                timeout.run()
                return
            }
            // The poll cannot ask the page itself: it re-posts the return's page check, or itself while there is none.
            val recheck = activity.centralLiveReturnRecheck
            if (recheck != null) activity.mainHandler.post(recheck)
            else poll.element?.let { activity.mainHandler.postDelayed(it, TvCentralLiveReturnPolicy.CHECK_INTERVAL_MS) }
        }

        internal fun onLiveReturnTimeout(activity: MainActivity, ticket: TvCentralLiveReturnPolicy.Ticket,
            completed: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable?>, attempt: Ref.IntRef) {
            if (completed.element || !awaitCompleteCentralCurrent(activity, ticket)) return
            completed.element = true
            timeout.element = null
            Log.i(LOG_RETURN, "phase=live-return-timeout epoch=${ticket.epoch} attempts=${attempt.element}")
            activity.finishCentralReturn(ticket, "timeout")
        }

        internal const val NATIVE_LIVE_REQUEST_CODE = 3510
        private const val POLL_MS = 120L
        private const val REVEAL_WAIT_MS = 6_000L
        private const val RETURN_WAIT_MS = 2_500L
        private const val ROOT_DRAW_WAIT_MS = 700L
        /** Non-strict reveals accept a black roster image after this many black answers (a dark theme). */
        private const val BLACK_ATTEMPTS = 3
        internal const val LIVE_SOURCE_KEY = "live_source"
        private val LIVE_SOURCES = listOf("IPTV" to "iptv", "P2P" to "p2p")
        private const val BODY_KEY_SCRIPT =
            "(function(){var b=document.body;return b?b.childElementCount+':'+b.innerHTML.length:''})()"
        private const val ROSTER_IMAGE_SCRIPT = "(function(){var r=window.tqRoster;return r&&r.imageState?r.imageState():null})()"
        private const val ROSTER_STATE_SCRIPT = "(function(){var r=window.tqRoster;return r&&r.runtimeState?r.runtimeState():null})()"
        private const val ROSTER_PACKET_SCRIPT = "(function(){var r=window.tqRoster;return r&&r.returnPacket?r.returnPacket(%d):null})()"

        private fun strokeSourceToggle(button: Button, checked: Boolean) {
            button.isSelected = checked
            button.background = GradientDrawable().apply {
                cornerRadius = 12f
                setColor(if (checked) 0x3322AAFF else 0x22000000)
                setStroke(if (checked) 4 else 1, if (checked) Color.WHITE else Color.GRAY)
            }
        }

        fun onSourceToggleClick(checked: Boolean, strokeButton: Button, sourceText: TextView, activity: MainActivity, label: String, value: String, view: View) {
            // The toggle that already holds the source has nothing to apply.
            if (checked || activity.hostDisposed) return
            activity.getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE).edit().putString(LIVE_SOURCE_KEY, value).apply()
            strokeSourceToggle(strokeButton, true)
            sourceText.text = "Fonte: $label"
            (view.parent as? ViewGroup)?.let { activity.armSourceToggles(it, sourceText) }
            Log.i(LOG_NAV, "phase=live-source value=$value")
        }

        fun checkPageStability(activity: MainActivity, stamp: Long, pageStable: Ref.BooleanRef, rendered: Ref.BooleanRef, bodyKey: String, lastChangedKey: Ref.ObjectRef<String?>, previousKey: String, currentBodyKey: String, deadline: Long) {
            if (stamp != activity.centralRevealStamp || pageStable.element || activity.hostDisposed) return
            val changed = currentBodyKey != previousKey
            if (changed) lastChangedKey.element = currentBodyKey
            if (currentBodyKey.isNotEmpty() && currentBodyKey != "0:0") rendered.element = true
            // Settled: a rendered body that two reads in a row saw unchanged. Past the deadline the wait moves on unsettled.
            val late = SystemClock.uptimeMillis() >= deadline
            if ((rendered.element && !changed) || late) {
                pageStable.element = !late
                Log.i(LOG_RETURN, "phase=page-settled stable=${pageStable.element} changedSinceStart=${currentBodyKey != bodyKey}")
                activity.centralRevealNext?.invoke()
                return
            }
            activity.readCentralBodyKey { key ->
                activity.mainHandler.postDelayed(PageStabilityCheck(activity, stamp, pageStable, rendered, bodyKey, lastChangedKey,
                    currentBodyKey, key, deadline), POLL_MS)
            }
        }

        fun checkRosterImage(completed: Ref.BooleanRef, activity: MainActivity, strictRoster: Boolean, checking: Ref.BooleanRef, image: ImageView, stamp: Long, poll: Ref.ObjectRef<Runnable?>, attempt: Ref.IntRef, blackAttempts: Ref.IntRef, onDone: () -> Unit, deadline: Long, shownAt: Ref.LongRef) {
            if (completed.element || checking.element || stamp != activity.centralRevealStamp || activity.hostDisposed) return
            checking.element = true
            attempt.element++
            activity.web.evaluateJavascript(ROSTER_IMAGE_SCRIPT, RosterImageCallback(completed, shownAt, strictRoster, stamp, activity, image,
                checking, deadline, poll, attempt, blackAttempts, onDone))
        }

        fun onRosterImageResult(completed: Ref.BooleanRef, shownAt: Ref.LongRef, strictRoster: Boolean, stamp: Long, activity: MainActivity, image: ImageView, checking: Ref.BooleanRef, deadline: Long, poll: Ref.ObjectRef<Runnable?>, attempt: Ref.IntRef, blackAttempts: Ref.IntRef, onDone: () -> Unit, raw: String?) {
            checking.element = false
            if (completed.element || stamp != activity.centralRevealStamp || activity.hostDisposed) return
            val state = parseCentralJson(raw)
            val painted = state?.optBoolean("painted") == true
            val black = painted && state?.optBoolean("black") == true
            if (black) blackAttempts.element++
            // Strict (a roster is bound): the page must prove the roster presentation and the image must not be black.
            val ready = if (strictRoster) painted && !black && state != null && activity.dataRosterPresentationReady(state)
                else painted && (!black || blackAttempts.element >= BLACK_ATTEMPTS)
            if (ready || SystemClock.uptimeMillis() >= deadline) {
                completed.element = true
                if (ready) shownAt.element = SystemClock.uptimeMillis()
                // Only a proof the page gave for a painted roster can be frozen for the cold-motion retry.
                activity.dataRosterProof = if (ready) state else null
                Log.i(LOG_RETURN, "phase=roster-image ready=$ready attempts=${attempt.element} black=${blackAttempts.element} shown=${image.isShown}")
                onDone()
                return
            }
            poll.element?.let { activity.mainHandler.postDelayed(it, POLL_MS) }
        }

        fun onRosterReturnResult(activity: MainActivity, route: CentralRoute, host: MainActivity, attempt: Long, deadline: Long, lease: RosterReturnLease, shownAt: Long, raw: String?) {
            if (activity.centralRoute !== route || activity.hostDisposed) return
            val packet = parseCentralJson(raw)
            if (packet != null && packet.optString("document") == lease.document && activity.dataRosterPresentationReady(packet)) {
                activity.endCentralRoute(route, "roster-return attempt=$attempt")
                return
            }
            if (SystemClock.uptimeMillis() < deadline) {
                activity.mainHandler.postDelayed({ host.sendRosterReturn(route, lease, attempt + 1, deadline, shownAt) }, POLL_MS)
            } else {
                // The roster did not come back in time: end the route on whatever the page shows.
                activity.endCentralRoute(route, "roster-return-timeout shownMs=${SystemClock.uptimeMillis() - shownAt}")
            }
        }

        fun checkRosterRuntime(startedAt: Long, activity: MainActivity, pending: Ref.ObjectRef<Runnable?>, checking: Ref.BooleanRef, controller: RosterRuntimeController, expectedToken: String, expectedRuntime: String, deadline: Long, phase: String) {
            if (checking.element || pending.element == null || activity.dataRosterController !== controller) return
            if (SystemClock.uptimeMillis() >= deadline) {
                pending.element = null
                Log.i(LOG_NAV, "phase=$phase-expired elapsedMs=${SystemClock.uptimeMillis() - startedAt}")
                return
            }
            checking.element = true
            activity.web.evaluateJavascript(ROSTER_STATE_SCRIPT, RosterRuntimeCallback(startedAt, activity, pending, phase, controller,
                expectedToken, expectedRuntime, deadline, checking, NoOpRosterCallback, NoOpRosterCallback))
        }

        fun onRosterRuntimeResult(startedAt: Long, activity: MainActivity, pending: Ref.ObjectRef<Runnable?>, phase: String, controller: RosterRuntimeController, expectedToken: String, expectedRuntime: String, deadline: Long, checking: Ref.BooleanRef, onReady: () -> Unit, onGiveUp: () -> Unit, result: String?) {
            checking.element = false
            val poll = pending.element ?: return
            if (activity.dataRosterController !== controller || activity.dataRosterDocumentNonce != expectedToken) return
            val state = parseCentralJson(result)
            if (state != null && state.optString("token") == expectedToken && state.optString("runtime") == expectedRuntime) {
                pending.element = null
                Log.i(LOG_NAV, "phase=$phase-ready elapsedMs=${SystemClock.uptimeMillis() - startedAt}")
                activity.restoreDataRosterStartupTheme(controller)
                onReady()
            } else if (SystemClock.uptimeMillis() < deadline) {
                activity.mainHandler.postDelayed(poll, POLL_MS)
            } else {
                pending.element = null
                Log.i(LOG_NAV, "phase=$phase-give-up")
                onGiveUp()
            }
        }

        fun onRuntimeProbeResult(activity: MainActivity, expectedRuntime: String, expectedToken: String, webView: WebView, oldHomeUrl: String, oldAppearance: String, webViewPaused: Boolean, page: Boolean, stamp: Long, raw: String?) {
            if (stamp != activity.rosterRuntimeStamp || activity.hostDisposed) return
            val state = parseCentralJson(raw)
            val controller = activity.dataRosterController
            if (controller != null && controller.document == expectedToken && state != null &&
                state.optString("token") == expectedToken && state.optString("runtime") == expectedRuntime) {
                activity.awaitRosterRuntime(controller, expectedRuntime)
                return
            }
            // Rejected: put back what the probe may have changed.
            Log.i(LOG_NAV, "phase=roster-probe-rejected runtime=$expectedRuntime")
            if (page && webView.url != oldHomeUrl) webView.loadUrl(oldHomeUrl)
            webView.evaluateJavascript("window.tqRoster&&tqRoster.applyAppearance&&tqRoster.applyAppearance(${JSONObject.quote(oldAppearance)})", null)
            if (webViewPaused) webView.onPause()
        }

        /** Ready means attached and shown with a loaded URL. */
        private fun webViewReady(activity: MainActivity, webView: WebView): Boolean =
            !activity.hostDisposed && webView.isAttachedToWindow && webView.isShown && !webView.url.isNullOrEmpty()

        fun pollWebView(completed: Ref.BooleanRef, webView: WebView, poll: Ref.ObjectRef<Runnable?>, stamp: Long, onReady: () -> Unit, deadline: Long, onRetry: () -> Unit, onPoll: () -> Unit, activity: MainActivity) {
            if (completed.element || stamp != activity.webViewPollStamp) return
            onPoll()
            if (webViewReady(activity, webView)) {
                completed.element = true
                onReady()
            } else if (SystemClock.uptimeMillis() < deadline) {
                onRetry()
                poll.element?.let { activity.mainHandler.postDelayed(it, POLL_MS) }
            } else {
                // No give-up here: the poll just stops and the caller's own state stands.
                completed.element = true
                Log.i(LOG_NAV, "phase=webview-poll-expired")
            }
        }

        fun checkWebViewReady(completed: Ref.BooleanRef, stamp: Long, activity: MainActivity, onReady: () -> Unit, poll: Ref.ObjectRef<Runnable?>, onRetry: () -> Unit, webView: WebView, deadline: Long, phase: String, onGiveUp: () -> Unit) {
            if (completed.element || stamp != activity.centralRevealStamp) return
            when {
                webViewReady(activity, webView) -> { completed.element = true; onReady() }
                SystemClock.uptimeMillis() < deadline -> { onRetry(); poll.element?.let { activity.mainHandler.postDelayed(it, POLL_MS) } }
                else -> { completed.element = true; Log.i(LOG_RETURN, "phase=$phase-give-up"); onGiveUp() }
            }
        }

        fun resumeRetainedRosterReturnCurrent(activity: MainActivity, route: CentralRoute, expectedRequest: Long, returnDeadlineUptime: Long): Boolean =
            activity.centralRoute === route && activity.retainedRosterRoute === route &&
                activity.retainedRosterRequest == expectedRequest && SystemClock.uptimeMillis() < returnDeadlineUptime &&
                !activity.hostDisposed && !activity.isFinishing && !activity.isDestroyed

        fun resumeRetainedRosterReturnValidPacket(activity: MainActivity, route: CentralRoute, lease: RosterReturnLease, expectedRequest: Long, returnDeadlineUptime: Long, packet: JSONObject?): Boolean =
            packet != null && packet.optString("document") == lease.document && packet.optLong("request", -1L) == expectedRequest &&
                packet.has("geometry") && resumeRetainedRosterReturnCurrent(activity, route, expectedRequest, returnDeadlineUptime)

        /** Abandons the retained return (later steps see the request as stale) and ends the route by the ordinary roster return. */
        fun resumeRetainedRosterReturnFallback(activity: MainActivity, route: CentralRoute, expectedRequest: Long, returnDeadlineUptime: Long, reason: String) {
            Log.i(LOG_NAV, "phase=roster-return-fallback reason=$reason request=$expectedRequest")
            val lease = activity.centralRouteLease
            activity.retainedRosterRequest++
            activity.retainedRosterRoute = null
            if (lease == null) {
                activity.endCentralRoute(route, "fallback-$reason")
                return
            }
            val now = SystemClock.uptimeMillis()
            activity.sendRosterReturn(route, lease, 1L, now + RETURN_WAIT_MS, now)
        }

        fun readRosterReturnPacket(activity: MainActivity, onPacket: (JSONObject?) -> Unit) {
            // evaluateJavascript answers on the main thread.
            activity.web.evaluateJavascript(ROSTER_PACKET_SCRIPT.format(activity.retainedRosterRequest)) { raw -> onPacket(parseCentralJson(raw)) }
        }
    }
}
