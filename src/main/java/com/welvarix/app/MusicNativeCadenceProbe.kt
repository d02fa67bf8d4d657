/*
 * Drives a bounded per-frame repaint loop on a WebView and keeps a lock-guarded record of each run
 * for JSON snapshots. start() reserves a run ticket and posts begin() to the main thread. begin()
 * arms a hard-limit watchdog and runs a page preflight script; a "true" result leads to arm(),
 * which posts a Choreographer callback that invalidates the WebView each frame. Every path ends in
 * finish(), which records a terminal phase and reason and removes both callbacks. Callbacks carry
 * their ticket and do nothing once owns() rejects it, so a newer run or close() silences stale
 * ones.
 */
package com.welvarix.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.webkit.WebView
import org.json.JSONObject

/** Frame cadence probe that invalidates the WebView once per frame for a bounded window; off while privateBuild() is false. */
class MusicNativeCadenceProbe(
    private val web: WebView,
    private val eligible: () -> Boolean,
    private val navigationEpoch: () -> Long
) {
    companion object {
        const val VERSION = "3.61-lab-music4"
        const val ACTIVE_MS = 15000L
        const val HARD_LIMIT_MS = 18000L
        const val PREFLIGHT_MS = 2000L
        /**
         * Caps frames per run: at 60 Hz the 15000 ms window needs about 900 frames, but at 120 Hz
         * this cap ends the run after about 10 s.
         */
        const val MAX_CALLBACKS = 1200L
        const val REASON_ELAPSED = 1
        const val REASON_HARD_LIMIT = 2
        const val REASON_SCOPE = 3
        const val REASON_NAVIGATION = 4
        const val REASON_PAUSE = 5
        const val REASON_DESTROY = 6
        const val REASON_RETURN = 7
        const val REASON_RELEASE = 8
        const val REASON_INPUT = 9
        const val REASON_FOCUS = 10
        const val REASON_ROOT_STOP = 11
        const val REASON_PREFLIGHT = 12
        const val REASON_CALLBACK_LIMIT = 13
        const val REASON_EXCEPTION = 14

        /**
         * Evaluates to true only on a visible https page on one host with a query flag set, where
         * the backdrop flag is on, the return and retiring flags are off, the root has both music
         * classes, the player is shown and the progress probe's snapshot reports playerState 1;
         * any thrown error yields false.
         */
        private const val PREFLIGHT = """
            (function(){try{
              var root=document.documentElement,player=document.getElementById('tqMusicPlayer');
              var probe=window.__tqMusicLab2Progress;
              return location.protocol==='https:'&&location.hostname==='music-stage.example'&&
                new URL(location.href).searchParams.get('musicstage')==='1'&&
                window.TQ_NATIVE_MUSIC_BACKDROP369===true&&!document.hidden&&
                window.__tqReturn351!==true&&window.__tqMusicNativeRetiring351!==true&&
                root.classList.contains('tq-tv-music-cards')&&root.classList.contains('tq-music-playing')&&
                player&&!player.hidden&&probe&&typeof probe.snapshot==='function'&&
                probe.snapshot().playerState===1;
            }catch(e){return false;}})()
        """
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards the run fields below so state() can read them from any thread; epoch, callback and
     * watchdog are touched only on the main thread.
     */
    private val lock = Any()
    private var ready = 0
    /**
     * Phase 0 is idle, 1 is awaiting preflight and 2 is invalidating each frame; 3, 4 and 5 are
     * terminal values set by finish() or by a failed post.
     */
    private var phase = 0
    /**
     * Incremented by each start() and used as the ticket that stale posts and callbacks are
     * compared against.
     */
    private var run = 0L
    private var epoch = 0L
    private var count = 0L
    private var requestedMs = 0L
    private var startMs = 0L
    private var endMs = 0L
    private var deadlineMs = 0L
    private var reason = 0
    private var closed = false
    private var callback: Choreographer.FrameCallback? = null
    private var watchdog: Runnable? = null

    /**
     * Throws IllegalStateException when called off the main looper.
     */
    private fun mainThread() =
        check(Looper.myLooper() == Looper.getMainLooper())

    /**
     * Short-circuits on privateBuild(), so eligible() is not called while that is false; a
     * throwing eligible() counts as not ready.
     */
    private val scopeReady: Boolean
        get() = privateBuild() &&
            runCatching { eligible() }.getOrDefault(false)

    /**
     * Acts only while the probe is open, the ticket is the latest run and that run is pending or
     * active; once finish() sets a terminal phase, every later call for the ticket is a no-op.
     */
    private fun owns(ticket: Long): Boolean = synchronized(lock) {
        !closed && run == ticket && (phase == 1 || phase == 2)
    }

    /**
     * Reflects scope eligibility only and is forced to 0 after close(); finish() calls it so that
     * ready tracks eligibility again after a run.
     */
    fun refreshReady() {
        mainThread()
        val next = if (scopeReady) 1 else 0
        synchronized(lock) { ready = if (closed) 0 else next }
    }

    /**
     * Returns false with no side effects when privateBuild() is false, when closed, or while a run
     * is pending or active; the hard deadline counts from the request time.
     */
    fun start(): Boolean {
        if (!privateBuild()) return false
        val ticket = synchronized(lock) {
            if (closed || phase == 1 || phase == 2) return false
            run += 1L
            phase = 1
            ready = 0
            count = 0L
            requestedMs = SystemClock.elapsedRealtime()
            startMs = 0L
            endMs = 0L
            deadlineMs = requestedMs + HARD_LIMIT_MS
            reason = 0
            run
        }

        // Handler.post returns false when the main looper is quitting; begin() will then never
        // run, so the run is marked terminal here.
        if (!handler.post { begin(ticket) }) {
            synchronized(lock) {
                if (run == ticket && phase == 1) {
                    phase = 5
                    reason = REASON_EXCEPTION
                    endMs = SystemClock.elapsedRealtime()
                }
            }
            return false
        }
        return true
    }

    private fun begin(ticket: Long) {
        mainThread()
        if (!owns(ticket)) return
        if (!scopeReady) {
            finish(ticket, REASON_SCOPE, 5)
            return
        }
        // This epoch is the baseline that the preflight and every frame compare against.
        epoch = navigationEpoch()
        val limit = synchronized(lock) { deadlineMs }
        val timeout = Runnable { finish(ticket, REASON_HARD_LIMIT, 4) }
        watchdog = timeout
        // Fires at the request-based hard limit even if frames stop; coerceAtLeast(0) runs it at
        // once if that deadline has already passed.
        handler.postDelayed(timeout, (limit - SystemClock.elapsedRealtime()).coerceAtLeast(0L))

        try {
            // The result arrives as a JSON string, so a boolean true is the text "true".
            web.evaluateJavascript(PREFLIGHT) { value ->
                if (!owns(ticket)) return@evaluateJavascript
                val waited = synchronized(lock) { SystemClock.elapsedRealtime() - requestedMs }
                // E.g. requested at 1000 ms and answered at 3100 ms gives waited 2100 > 2000, so
                // the run ends with REASON_PREFLIGHT.
                if (value != "true" || waited > PREFLIGHT_MS || !scopeReady ||
                    navigationEpoch() != epoch
                ) {
                    finish(ticket, REASON_PREFLIGHT, 5)
                    return@evaluateJavascript
                }
                arm(ticket)
            }
        } catch (_: RuntimeException) {
            finish(ticket, REASON_EXCEPTION, 5)
        }
    }

    private fun arm(ticket: Long) {
        mainThread()
        if (!owns(ticket)) return
        synchronized(lock) {
            phase = 2
            ready = 1
            startMs = SystemClock.elapsedRealtime()
            // E.g. requested at 1000 and armed at 1500: min(19000, 16500) gives a 16500 deadline,
            // while the watchdog stays at 19000 as a backstop.
            deadlineMs = minOf(requestedMs + HARD_LIMIT_MS, startMs + ACTIVE_MS)
        }

        val frame = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Checks run in the order deadline, navigation, scope, frame count, so an expired
                // run reports REASON_ELAPSED even if later checks would also fail.
                if (!owns(ticket)) return
                val now = SystemClock.elapsedRealtime()
                val limit = synchronized(lock) { deadlineMs }
                if (now >= limit) {
                    finish(ticket, REASON_ELAPSED, 3)
                    return
                }
                if (navigationEpoch() != epoch) {
                    finish(ticket, REASON_NAVIGATION, 4)
                    return
                }
                if (!scopeReady) {
                    finish(ticket, REASON_SCOPE, 4)
                    return
                }
                if (synchronized(lock) { count } >= MAX_CALLBACKS) {
                    finish(ticket, REASON_CALLBACK_LIMIT, 4)
                    return
                }
                try {
                    web.invalidate()
                    synchronized(lock) { count += 1L }
                    // Re-posts only while the run is still owned, giving one invalidate per frame
                    // until a check ends it.
                    if (owns(ticket)) Choreographer.getInstance().postFrameCallback(this)
                } catch (_: RuntimeException) {
                    finish(ticket, REASON_EXCEPTION, 4)
                }
            }
        }
        callback = frame
        Choreographer.getInstance().postFrameCallback(frame)
    }

    /**
     * terminal becomes the phase (3, 4 or 5) and why becomes the reason; removing the frame
     * callback and the watchdog keeps the other path from firing after the run ends.
     */
    private fun finish(ticket: Long, why: Int, terminal: Int) {
        mainThread()
        if (!owns(ticket)) return
        synchronized(lock) {
            phase = terminal
            reason = why
            endMs = SystemClock.elapsedRealtime()
            ready = 0
        }
        callback?.let { Choreographer.getInstance().removeFrameCallback(it) }
        callback = null
        watchdog?.let { handler.removeCallbacks(it) }
        watchdog = null
        refreshReady()
    }

    /**
     * Targets whichever run is current, and finish() does nothing if none is pending or active;
     * off the main thread the finish is posted, so if a later start() lands first, the stale
     * ticket is ignored.
     */
    fun cancel(why: Int) {
        val ticket = synchronized(lock) { run }
        if (Looper.myLooper() == Looper.getMainLooper()) finish(ticket, why, 4)
        else handler.post { finish(ticket, why, 4) }
    }

    /**
     * cancel() runs finish() synchronously here; closed then makes owns() false for good and makes
     * start() refuse, and removeCallbacksAndMessages drops any posted begin() or cross-thread
     * cancel.
     */
    fun close() {
        mainThread()
        cancel(REASON_DESTROY)
        synchronized(lock) {
            closed = true
            ready = 0
        }
        callback?.let { Choreographer.getInstance().removeFrameCallback(it) }
        callback = null
        watchdog?.let { handler.removeCallbacks(it) }
        watchdog = null
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * durationMs and hardLimitMs report the constants, not the measured span; pending and active
     * are derived from phase.
     */
    fun state(): String = synchronized(lock) {
        JSONObject()
            .put("ready", ready)
            .put("pending", if (phase == 1) 1 else 0)
            .put("active", if (phase == 2) 1 else 0)
            .put("phase", phase)
            .put("run", run)
            .put("count", count)
            .put("requestedMs", requestedMs)
            .put("startMs", startMs)
            .put("endMs", endMs)
            .put("deadlineMs", deadlineMs)
            .put("reason", reason)
            .put("durationMs", ACTIVE_MS)
            .put("hardLimitMs", HARD_LIMIT_MS)
            .toString()
    }

    /**
     * While this returns false, start() returns false and scopeReady is false.
     */
    private fun privateBuild(): Boolean = false
}
