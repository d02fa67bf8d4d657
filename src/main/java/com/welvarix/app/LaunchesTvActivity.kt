package com.welvarix.app

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.TextureView
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.welvarix.cinemacentral.catalog.Launches2026Repository
import com.welvarix.cinemacentral.ui.CentralThemeEntryPreview
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The launches screen: new releases, cinema and recent titles in a page WebView, the editorial trailers row,
 * a trailer preview on the focused row, and the player screens for a watched title.
 */
class LaunchesTvActivity : Activity() {
    /**
     * Page-facing bridge ("TQLaunchesBridge"). Every page request takes a claim; only the latest claim may act,
     * so a superseded request ends silently wherever it has got to.
     */
    class Bridge internal constructor(private val activity: LaunchesTvActivity) {
        private val claims = AtomicLong()

        fun current(claimed: Long): Boolean = claimed == claims.get()

        /** Shows a section ("launches", "cinema" or "recent") from row [offset]. */
        @JavascriptInterface fun show(section: String, offset: Int) = claim(section, offset.toLong())

        @JavascriptInterface fun watch(id: String) = claim(WATCH + id, 0L)

        @JavascriptInterface fun watchRecent(id: String) = claim(WATCH_RECENT + id, 0L)

        /** The page focused a row. Not a claim: moving focus must not supersede the shown list. */
        @JavascriptInterface fun preview(id: String) { activity.handler.post { activity.startPreview(id) } }

        private fun claim(start: String, offset: Long) {
            val claimed = claims.incrementAndGet()
            // Page calls arrive on the bridge thread; the claim's work runs on the main thread.
            activity.handler.post(BridgeClaimTask(this, claimed, activity.pageEpoch, activity, start, offset,
                activity.paints.incrementAndGet(), SystemClock.uptimeMillis()))
        }

        /** [paint] is the paint generation the claim would select, [claimedAt] the claim's uptime. */
        fun runClaim(claimed: Long, epoch: Long, activity: LaunchesTvActivity, start: String, offset: Long, paint: Long, claimedAt: Long) {
            if (!current(claimed) || epoch != activity.pageEpoch || activity.isFinishing || activity.isDestroyed) return
            activity.trace("claim start=$start waited=${SystemClock.uptimeMillis() - claimedAt}ms", claimed)
            when {
                start.startsWith(WATCH) -> activity.watchLaunches(this, claimed, start.removePrefix(WATCH))
                start.startsWith(WATCH_RECENT) -> activity.watchRecent(this, claimed, start.removePrefix(WATCH_RECENT))
                else -> activity.openSection(this, claimed, start, offset, paint)
            }
        }
    }

    /** One loaded slice of the cinema list. */
    class CinemaSlice internal constructor(internal val page: Launches2026Repository.Page)

    internal val handler = Handler(Looper.getMainLooper())
    internal val paints = AtomicLong()
    /** Bumped on each page navigation; work captured under an older page is dropped. */
    @Volatile internal var pageEpoch = 0L
    internal val bridge = Bridge(this)
    internal lateinit var web: WebView
    internal lateinit var previewView: TextureView
    internal lateinit var token: String
    internal val auth: SharedPreferences by lazy { getSharedPreferences(MainActivity.AUTH_PREFS, MODE_PRIVATE) }

    /** Entries in the cinema list: -1 while unknown, 0 when empty. */
    internal var cinemaTotal = -1L
    internal var selectedPaint = 0L
    internal var selectedId = ""
    internal var launchesVisible = false
    internal var recentVisible = false
    internal val launchesItems = HashMap<String, LaunchesTvCatalog.Item>()
    internal val launchesMetadata = HashMap<String, Launches2026Repository.Item>()
    internal val recentItems = HashMap<String, LaunchesTvCatalog.Item>()
    internal val editorialItems = LinkedHashMap<String, LaunchesTvCatalog.Item>()
    internal var launchesOpenPending = false
    internal var returnToLaunches = false
    /** The pending entry: the cover shown until the first section is proven painted. */
    internal var entry: CentralThemeEntryPreview.Cover? = null
    internal var lease: LaunchesTvPlayerLease? = null
    internal var heldTexture: SurfaceTexture? = null

    private var previewEpoch = 0L
    private var previewRow: LaunchesTvCatalog.Item? = null
    private var previewReady = false
    private var cinemaGeneration = 0L
    private var pageKey = ""
    private lateinit var origin: String
    private lateinit var repository: Launches2026Repository
    private lateinit var editorial: EditorialTrailersRepository
    private val worker = Executors.newFixedThreadPool(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = intent.getStringExtra("tq_auth_token") ?: auth.getString("token", "").orEmpty()
        origin = MainActivity.portalOrigin(this)
        repository = Launches2026Repository(origin, token)
        editorial = EditorialTrailersRepository(File(filesDir, "launches/editorial-trailers.json"), origin)
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // The preview sits under the transparent page, which leaves a hole where the trailer shows.
        previewView = TextureView(this).apply { alpha = 0f }
        web = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            @Suppress("SetJavaScriptEnabled") settings.javaScriptEnabled = true
            addJavascriptInterface(bridge, "TQLaunchesBridge")
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) { pageEpoch++ }
            }
        }
        root.addView(previewView, FrameLayout.LayoutParams(-1, -1))
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        entry = CentralThemeEntryPreview.take(intent) ?: CentralThemeEntryPreview.Cover("", Color.BLACK)
        entry?.show(root)
        web.loadUrl(PAGE_URL)
        loadEditorial()
    }

    override fun onPause() {
        super.onPause()
        stopPreview {}
    }

    override fun onDestroy() {
        stopPreview {}
        editorial.cancel()
        worker.shutdownNow()
        entry?.cancel(); entry = null
        runCatching { web.destroy() }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != WATCH_REQUEST) return
        val back = returnToLaunches
        returnToLaunches = false
        Log.i(TAG, "watch-returned result=$resultCode launches=$back")
        // The page brings its launches list back in front after a watch started from it.
        if (back) evaluate("window.TQLaunches&&TQLaunches.returned&&TQLaunches.returned(${JSONObject.quote(data?.getStringExtra("identity").orEmpty())});")
    }

    internal fun evaluate(script: String) { runCatching { web.evaluateJavascript(script, null) } }

    internal fun trace(event: String, claimed: Long) = Log.i(TAG, "claim=$claimed $event")

    /** The entry is proven painted: the cover goes. */
    internal fun proof(id: String, claimed: Long, paint: Long) {
        trace("entry-proven id=$id paint=$paint", claimed)
        entry?.cancel(); entry = null
    }

    internal fun failEntry() {
        Log.i(TAG, "entry-failed selected=$selectedId")
        entry?.cancel(); entry = null
        evaluate("window.TQLaunches&&TQLaunches.failed&&TQLaunches.failed(${JSONObject.quote(selectedId)});")
    }

    internal fun entryCoverCurrent(claimed: Long, view: WebView, cover: CentralThemeEntryPreview.Cover, id: String, paint: Long): Boolean =
        bridge.current(claimed) && view === web && entry === cover && selectedId == id && selectedPaint == paint

    internal fun openSection(bridge: Bridge, claimed: Long, section: String, offset: Long, paint: Long) {
        selectedPaint = paint; selectedId = section
        recentVisible = section == RECENT; launchesVisible = !recentVisible
        stopPreview {}
        // The recent list has no paint proof, so a cover still pending goes when it is asked for.
        if (recentVisible) { entry?.cancel(); entry = null }
        entry?.let { it.hold(EntryCoverReadyCheck(this, claimed, web, it, section, paint)) }
        if (offset == 0L) { if (recentVisible) recentItems.clear() else { launchesItems.clear(); launchesMetadata.clear() } }
        if (section == CINEMA) {
            cinemaTotal = -1L; cinemaGeneration++
            handler.post(CinemaLoadTask(this, section, claimed, paint, pageEpoch, offset, offset + PAGE_ROWS, -1L, web,
                SystemClock.uptimeMillis(), origin, cinemaGeneration))
            return
        }
        val key = "$section:$offset"; pageKey = key
        val epoch = pageEpoch; val view = web
        worker.execute {
            val page = try { repository.page(section, offset, PAGE_ROWS) } catch (error: IOException) { Log.i(TAG, "page-failed $key ${error.message}"); null }
            handler.post(if (page != null) LaunchesPageTask(this, claimed, view, paint, section, epoch, origin, key, page)
                else Runnable { if (bridge.current(claimed) && key == pageKey) failEntry() })
        }
    }

    /** [origin] is where the page came from, [key] the request it answers; an older request's page is dropped. */
    internal fun applyLaunchesPage(claimed: Long, view: WebView, paint: Long, section: String, epoch: Long, origin: String, key: String, page: Launches2026Repository.Page) {
        if (!bridge.current(claimed) || view !== web || epoch != pageEpoch || paint != selectedPaint || key != pageKey) return
        val recent = section == RECENT
        page.rows.forEach { if (recent) recentItems[it.key] = it else launchesItems[it.key] = it }
        if (!recent) launchesMetadata.putAll(page.metadata)
        trace("page section=$section offset=${page.offset} rows=${page.rows.size} total=${page.total} origin=$origin", claimed)
        handler.post(LaunchesScriptTask(this, section, LaunchesTvCatalog.pageJson(page.rows), "rows", epoch, view, page.offset, page.offset + page.rows.size))
        if (section == HOME && page.offset == 0L) {
            renderEditorial()
            awaitPainted(view, section, LaunchesHomeReadyCallback(bridge, claimed, this, paint, section))
        }
    }

    /** Renders [rows] (a JSON array) as [kind] into [section]'s list, rows [start, end). */
    internal fun runLaunchesScript(section: String, rows: String, kind: String, epoch: Long, view: WebView, start: Long, end: Long) {
        if (epoch != pageEpoch || view !== web || isDestroyed) return
        runCatching {
            view.evaluateJavascript("window.TQLaunches&&TQLaunches.render(${JSONObject.quote(section)},${JSONObject.quote(kind)},$rows,$start,$end);", null)
        }
    }

    /** Loads cinema rows [start, end), clamped to [length] once the total is known (-1 before). */
    internal fun loadCinema(section: String, claimed: Long, paint: Long, epoch: Long, start: Long, end: Long, length: Long, view: WebView, requestedAt: Long, origin: String, generation: Long) {
        if (!cinemaCurrent(claimed, paint, epoch, view, generation)) return
        val limit = (if (length >= 0) minOf(end, length) else end) - start
        worker.execute {
            val slice = try { CinemaSlice(repository.page(section, start, limit)) } catch (error: IOException) { Log.i(TAG, "cinema-failed $start ${error.message}"); null }
            handler.post(if (slice != null) CinemaSliceTask(claimed, this, slice, origin, paint, epoch, start, start + limit, view, generation, section, requestedAt)
                else Runnable { if (cinemaCurrent(claimed, paint, epoch, view, generation)) failEntry() })
        }
    }

    /** [generation] is the cinema generation, [requestedAt] the load's request uptime. */
    internal fun applyCinemaSlice(claimed: Long, slice: CinemaSlice, origin: String, paint: Long, epoch: Long, start: Long, end: Long, view: WebView, generation: Long, section: String, requestedAt: Long) {
        if (!cinemaCurrent(claimed, paint, epoch, view, generation)) return
        val page = slice.page
        cinemaTotal = page.total
        page.rows.forEach { launchesItems[it.key] = it }
        launchesMetadata.putAll(page.metadata)
        trace("cinema-slice $start..$end rows=${page.rows.size} total=${page.total} origin=$origin took=${SystemClock.uptimeMillis() - requestedAt}ms", claimed)
        if (page.total == 0L) {
            handler.post(LaunchesScriptTask(this, section, "[]", "empty", epoch, view, 0L, 0L))
            awaitPainted(view, section, CinemaEmptyReadyCallback(bridge, claimed, this, paint))
            return
        }
        val next = page.offset + page.rows.size
        handler.post(LaunchesScriptTask(this, section, LaunchesTvCatalog.pageJson(page.rows), "rows", epoch, view, page.offset, next))
        if (page.offset == 0L) awaitPainted(view, section, LaunchesHomeReadyCallback(bridge, claimed, this, paint, section))
        // The next slice follows after a short pause, so each slice gets painted before the page grows again.
        if (page.rows.isNotEmpty() && next < page.total) {
            handler.postDelayed(CinemaStepTask(this, claimed, paint, page.rows.last().key, epoch, next, view, page.total, origin, generation), CINEMA_STEP_MS)
        }
    }

    /** Moves on to the slice after [id]: rows from [start] of [length], for the same [origin] and cinema [generation]. */
    internal fun stepCinema(claimed: Long, paint: Long, id: String, epoch: Long, start: Long, view: WebView, length: Long, origin: String, generation: Long) {
        if (!cinemaCurrent(claimed, paint, epoch, view, generation) || start >= length) return
        trace("cinema-step after=$id next=$start/$length", claimed)
        handler.post(CinemaLoadTask(this, CINEMA, claimed, paint, epoch, start, start + PAGE_ROWS, length, view, SystemClock.uptimeMillis(), origin, generation))
    }

    private fun cinemaCurrent(claimed: Long, paint: Long, epoch: Long, view: WebView, generation: Long): Boolean =
        bridge.current(claimed) && paint == selectedPaint && selectedId == CINEMA && epoch == pageEpoch && view === web && generation == cinemaGeneration

    /** Asks the page whether [id] is painted; answers once, false after [READY_MS]. Posted, so it follows the render scripts. */
    private fun awaitPainted(view: WebView, id: String, done: (Boolean) -> Unit) {
        val once = AtomicBoolean(false)
        val finish = { ready: Boolean -> if (once.compareAndSet(false, true)) done(ready) }
        handler.postDelayed({ finish(false) }, READY_MS)
        handler.post {
            try {
                view.evaluateJavascript("(function(){return !!(window.TQLaunches&&TQLaunches.painted(${JSONObject.quote(id)}));})()") { finish(it == "true") }
            } catch (_: RuntimeException) { finish(false) }
        }
    }

    private fun loadEditorial() {
        editorial.cached()?.let(::applyEditorial)
        worker.execute {
            // load() falls back to the cache itself; null means superseded or cancelled.
            val fresh = try { editorial.load() } catch (error: IOException) { Log.i(TAG, "editorial-failed ${error.message}"); null }
            if (fresh != null) handler.post { if (!isDestroyed) applyEditorial(fresh) }
        }
    }

    private fun applyEditorial(snapshot: EditorialTrailersRepository.Snapshot) {
        editorialItems.clear()
        snapshot.items.forEach { editorialItems[it.key] = it }
        Log.i(TAG, "editorial revision=${snapshot.revision} rows=${snapshot.items.size}")
        if (launchesVisible && selectedId == HOME) renderEditorial()
    }

    private fun renderEditorial() {
        if (editorialItems.isEmpty()) return
        handler.post(LaunchesScriptTask(this, EDITORIAL, LaunchesTvCatalog.pageJson(editorialItems.values.toList()), "rows", pageEpoch, web, 0L, editorialItems.size.toLong()))
    }

    internal fun watchLaunches(bridge: Bridge, claimed: Long, id: String) {
        val row = launchesItems[id]; val metadata = launchesMetadata[id]
        if (row == null || metadata == null) {
            if (launchesVisible) evaluate("TQLaunches.launchesActionFailed&&TQLaunches.launchesActionFailed();")
            return
        }
        launchesOpenPending = true
        // The trailer player is freed before the full player starts.
        stopPreview(WatchLaunchesCallback(bridge, claimed, this, id, row, metadata))
    }

    internal fun watchRecent(bridge: Bridge, claimed: Long, id: String) {
        val row = recentItems[id] ?: return evaluate("TQLaunches.recentFailed();")
        stopPreview(WatchRecentCallback(bridge, claimed, this, id, row))
    }

    internal fun startPreview(id: String) {
        val row = launchesItems[id] ?: editorialItems[id] ?: return
        if (!launchesVisible || isDestroyed) return
        if (row.trailer.isBlank()) return stopPreview {}
        // A quarantined earlier lease keeps the single slot; no preview can start until it is confirmed.
        if (LaunchesTvPlayerLease.hasUnconfirmedRelease()) { Log.i(TAG, "preview-blocked unconfirmed-release"); return }
        hidePreview()
        val epoch = previewEpoch; val paint = selectedPaint
        previewRow = row
        // One player at a time: the new lease is taken only after the previous one confirms its release.
        releaseLease { _ ->
            if (epoch != previewEpoch || previewRow !== row) return@releaseLease
            val listener = LaunchesTvPreviewSurfaceListener(this, previewView, row, epoch, paint, web)
            previewView.surfaceTextureListener = listener
            // An already available texture gets no callback of its own.
            val texture = previewView.surfaceTexture
            if (previewView.isAvailable && texture != null) listener.onSurfaceTextureAvailable(texture, previewView.width, previewView.height)
        }
    }

    internal fun activePreview(view: TextureView, row: LaunchesTvCatalog.Item, epoch: Long, paint: Long, owner: WebView): Boolean =
        view === previewView && row === previewRow && epoch == previewEpoch && paint == selectedPaint && owner === web && !isDestroyed

    /** Idempotent: "ready" only reveals the view once; any other event ends the preview. */
    internal fun previewEvent(event: String, row: LaunchesTvCatalog.Item, epoch: Long, paint: Long, owner: WebView, view: TextureView) {
        if (epoch != previewEpoch || row !== previewRow || view !== previewView) return
        if (event == "ready") {
            if (previewReady) return
            previewReady = true
            view.alpha = 1f
            updatePreviewCrop()
        } else {
            stopPreview {}
        }
        evaluate("window.TQLaunches&&TQLaunches.previewState&&TQLaunches.previewState(${JSONObject.quote(row.key)},${JSONObject.quote(event)});")
    }

    internal fun armPreviewDeadline(view: TextureView, row: LaunchesTvCatalog.Item, epoch: Long, paint: Long, owner: WebView, timeoutMs: Long) {
        handler.postDelayed({
            if (activePreview(view, row, epoch, paint, owner) && !previewReady) previewEvent("failed", row, epoch, paint, owner, view)
        }, timeoutMs)
    }

    /** Centre-crops the 16:9 trailer to the view: the axis with room to spare is scaled up. */
    internal fun updatePreviewCrop() {
        val width = previewView.width.toFloat(); val height = previewView.height.toFloat()
        if (width <= 0f || height <= 0f) return
        val aspect = width / height
        val scaleX = if (aspect < VIDEO_ASPECT) VIDEO_ASPECT / aspect else 1f
        val scaleY = if (aspect > VIDEO_ASPECT) aspect / VIDEO_ASPECT else 1f
        previewView.setTransform(Matrix().apply { setScale(scaleX, scaleY, width / 2f, height / 2f) })
    }

    private fun hidePreview() {
        previewEpoch++; previewRow = null; previewReady = false
        previewView.surfaceTextureListener = null
        previewView.alpha = 0f
    }

    /** Ends any preview; [done] gets whether the player (if one) confirmed its release. */
    internal fun stopPreview(done: (Boolean) -> Unit) {
        hidePreview()
        releaseLease(done)
    }

    private fun releaseLease(done: (Boolean) -> Unit) {
        val held = lease
        lease = null
        if (held == null) { releaseHeldTexture(); done(true); return }
        // The held texture backs the lease's Surface, so it goes only after the release.
        held.release { released -> releaseHeldTexture(); done(released) }
    }

    private fun releaseHeldTexture() {
        heldTexture?.let { runCatching { it.release() } }
        heldTexture = null
    }

    companion object {
        private const val TAG = "TQLaunches"
        internal const val PAGE_URL = "file:///android_asset/launches/index.html"
        internal const val HOME = "launches"
        internal const val CINEMA = "cinema"
        internal const val RECENT = "recent"
        private const val EDITORIAL = "editorial"
        private const val WATCH = "watch:"
        private const val WATCH_RECENT = "watch-recent:"
        internal const val WATCH_REQUEST = 331
        internal const val PAGE_ROWS = 8L
        private const val CINEMA_STEP_MS = 120L
        private const val READY_MS = 4_000L
        private const val VIDEO_ASPECT = 16f / 9f
    }
}
