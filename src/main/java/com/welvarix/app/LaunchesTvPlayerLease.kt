/*
 * Manages exclusive use of one ExoPlayer that plays a URL onto a Surface, from acquisition to a
 * confirmed release. acquire claims a process-wide owner slot, and the constructor builds the
 * player on a private worker thread that serves as its application looper, with a second thread
 * for playback work. Player events carry a source generation stamp and reach the caller on the
 * main thread only while that generation is current; replaceSource and release each bump it.
 * release queues a waiter on the main thread, releases the player on the worker, waits for a task
 * on the playback thread, then releases the surface and frees the slot. Any failure quarantines
 * the lease, fails the waiters and leaves the slot held.
 */
package com.welvarix.app

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ExoTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Instances come only from acquire, which has already put this lease's Owner into the companion
 * slot; the static queries read that Owner, not the lease.
 */
@SuppressLint("UnsafeOptInUsageError")
class LaunchesTvPlayerLease private constructor(
    context: Context,
    private val source: String,
    private val surface: Surface,
    private val events: (String) -> Unit,
    private val owner: Owner
) {
    /**
     * Normal order is ACTIVE, RELEASING on the first release, WAITING_PLAYBACK once player.release
     * returns, then CONFIRMED; quarantine sets QUARANTINED together with the fatal flag.
     */
    private enum class Phase { ACTIVE, RELEASING, WAITING_PLAYBACK, CONFIRMED, QUARANTINED }
    /**
     * Kept on the Owner for trace output; RELEASE_TIMEOUT and WAITER_DEADLINE are recorded without
     * quarantining.
     */
    private enum class Cause { NONE, CONSTRUCTOR_EXCEPTION, BUILD_EXCEPTION, WORKER_REJECTED, RELEASE_EXCEPTION, RELEASE_TIMEOUT, PLAYER_ERROR, MONITOR_MISSING, PLAYBACK_MISMATCH, BARRIER_REJECTED, WAITER_DEADLINE, SURFACE_EXCEPTION, OWNER_MISMATCH }
    /**
     * phase and cause are volatile because the worker, playback and main threads write them and
     * the static queries read them.
     */
    private class Owner(val id: Long) { @Volatile var phase = Phase.ACTIVE; @Volatile var cause = Cause.NONE; val waitExpired = AtomicBoolean(false) }
    /**
     * One per release call and touched only on the main thread; completed stops a waiter from
     * being acknowledged twice when confirmation and its timeout both fire.
     */
    private class Waiter(val ack: (Boolean) -> Unit, val deadline: Long) { var timeout: Runnable? = null; var completed = false }

    private val ui = Handler(Looper.getMainLooper())
    /**
     * The worker thread is the player's application looper, so every player call is posted here.
     */
    private val thread = HandlerThread("TQLaunchesPreview").apply { start() }
    private val worker = Handler(thread.looper)
    /**
     * The playback thread is started with priority -16, higher than the worker's default.
     */
    private val playbackThread = HandlerThread("TQLaunchesPlayback", -16).apply { start() }
    private val playback = Handler(playbackThread.looper)
    private val app = context.applicationContext
    /**
     * released turns true only when confirmRelease succeeds; releaseRequested is set by the first
     * release and turns later builds, source changes and events into no-ops.
     */
    private val released = AtomicBoolean(false); private val releaseRequested = AtomicBoolean(false)
    /**
     * confirmRelease needs both releaseReturned and playbackBarrier before it frees anything.
     */
    private val releaseReturned = AtomicBoolean(false); private val playbackBarrier = AtomicBoolean(false)
    private val fatal = AtomicBoolean(false); private val releaseTimedOut = AtomicBoolean(false)
    /**
     * acknowledgements is only read or changed on the main thread.
     */
    private val sourceGeneration = AtomicLong(1L); private val acknowledgements = mutableListOf<Waiter>()
    /**
     * player, sourceListener, releaseMonitorInstalled and buildAttempted are only touched on the
     * worker thread.
     */
    private var player: ExoPlayer? = null; private var sourceListener: Player.Listener? = null
    private var releaseMonitorInstalled = false; private var buildAttempted = false; @Volatile private var surfaceClosed = false
    // Watches for errors raised while the player is being released; a release timeout is tolerated, anything else quarantines the lease.
    private val releaseMonitor = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            if (!releaseRequested.get()) return
            val timeout = error.cause as? ExoTimeoutException
            // This runs on the worker thread.
            if (error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT && timeout?.timeoutOperation == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) { releaseTimedOut.set(true); owner.cause = Cause.RELEASE_TIMEOUT; trace("release-timeout", errorCode = error.errorCode) }
            else { quarantine(Cause.PLAYER_ERROR, errorCode = error.errorCode) }
        }
    }

    private fun trace(phase: String, exception: Exception? = null, errorCode: Int = 0) {
        Log.i("TQLaunchesLease", "owner=${owner.id} phase=$phase state=${owner.phase.name} cause=${owner.cause.name} requested=${releaseRequested.get()} returned=${releaseReturned.get()} timeout=${releaseTimedOut.get()} barrier=${playbackBarrier.get()} surfaceClosed=$surfaceClosed errorCode=$errorCode exception=${exception?.javaClass?.simpleName ?: "none"}")
    }

    private fun quarantine(cause: Cause, exception: Exception? = null, errorCode: Int = 0) {
        // Waiters are finished by a main-thread post because acknowledgements is main-thread only;
        // callers keep running after this unless they return.
        fatal.set(true); owner.phase = Phase.QUARANTINED; owner.cause = cause; trace("quarantined", exception, errorCode); ui.post { finishWaiters(false) }
    }

    init {
        // A false return means the worker looper would not accept the task, so no player is ever
        // built.
        if (!worker.post {
            // If release already ran first, the build is skipped and buildAttempted stays false,
            // which lets releaseOnce confirm without a player.
            if (releaseRequested.get()) return@post
            try {
                buildAttempted = true
                // Buffering keeps at least 1200 ms and at most 6000 ms, starts after 500 ms, and
                // resumes after a rebuffer at 700 ms.
                val created = ExoPlayer.Builder(this.app).setLooper(thread.looper).setPlaybackLooper(playbackThread.looper).setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(1200, 6000, 500, 700).build()).build()
                // The monitor is attached right after creation, so releaseOnce can treat its
                // absence as a failure.
                player = created; created.addListener(releaseMonitor); releaseMonitorInstalled = true; created.repeatMode = Player.REPEAT_MODE_OFF
                created.setVideoSurface(surface); created.volume = 1f; installSource(created, source, 1L, events)
                trace("acquired")
            } catch (exception: Exception) { if (player == null) quarantine(Cause.BUILD_EXCEPTION, exception); trace("initialization-failed", exception); signal("failed", 1L, events) }
        }) quarantine(Cause.WORKER_REJECTED)
    }

    private fun installSource(created: ExoPlayer, url: String, stamp: Long, callback: (String) -> Unit) {
        // A newer stamp or a pending release makes this call stale, so it installs nothing.
        if (releaseRequested.get() || released.get() || sourceGeneration.get() != stamp) return
        // Removing the previous listener stops callbacks for the old generation on this player.
        sourceListener?.let(created::removeListener)
        // Ensures "ended" is signalled at most once per installed source.
        var ended = false
        // For example, the first replaceSource gets stamp 2 and media id tq-launches-2.
        val mediaId = "tq-launches-$stamp"
        // Events are only forwarded while this source generation is still the active media item.
        fun current(): Boolean = sourceGeneration.get() == stamp && !releaseRequested.get() && !released.get() && created.currentMediaItem?.mediaId == mediaId
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() { if (current()) signal("playing", stamp, callback) }
            override fun onVideoSizeChanged(size: VideoSize) { if (current() && size.width > 0 && size.height > 0) signal("size:${size.width}:${size.height}:${size.pixelWidthHeightRatio}", stamp, callback) }
            override fun onPlaybackStateChanged(state: Int) { if (current()) { if (state == Player.STATE_ENDED && !ended) { ended = true; signal("ended", stamp, callback) } } }
            override fun onPlayerError(error: PlaybackException) { if (current()) signal("failed", stamp, callback) }
        }
        sourceListener = listener; created.addListener(listener)
        created.setMediaItem(MediaItem.Builder().setUri(url).setMediaId(mediaId).build()); created.playWhenReady = true; created.prepare()
    }

    /**
     * The generation and release flags are checked again when the main thread runs the post, so a
     * signal queued before a replacement or release is dropped.
     */
    private fun signal(value: String, stamp: Long, callback: (String) -> Unit) {
        ui.post { if (sourceGeneration.get() == stamp && !releaseRequested.get() && !released.get()) callback(value) }
    }

    /**
     * Returns true only when the change was queued; a blank URL, a released, quarantined or
     * displaced lease returns false.
     */
    fun replaceSource(url: String, callback: (String) -> Unit): Boolean {
        if (url.isBlank()) return false
        if (releaseRequested.get() || released.get() || fatal.get() || currentOwner.get() !== owner) return false
        // Bumping before posting makes pending signals of the old source stale at once: with the
        // generation at 1, this call takes 2 and any stamp-1 signal is discarded.
        val stamp = sourceGeneration.incrementAndGet()
        return worker.post {
            if (sourceGeneration.get() != stamp || releaseRequested.get()) return@post
            try { val existing = player; if (existing != null) installSource(existing, url, stamp, callback) else signal("failed", stamp, callback) }
            catch (_: Exception) { signal("failed", stamp, callback) }
        }
    }

    fun release(ack: (Boolean) -> Unit) {
        // The deadline is taken at call time, so any delay in reaching the main thread counts
        // against the WAITER_MS window.
        val deadline = SystemClock.uptimeMillis() + WAITER_MS
        if (Looper.myLooper() == Looper.getMainLooper()) awaitRelease(ack, deadline) else ui.post { awaitRelease(ack, deadline) }
    }

    /**
     * Runs on the main thread; every caller gets its own waiter, but only the first one starts the
     * release.
     */
    private fun awaitRelease(ack: (Boolean) -> Unit, deadline: Long) {
        val waiter = Waiter(ack, deadline)
        // Already released or already quarantined leases answer at once without queuing.
        if (released.get()) { finishWaiter(waiter, true); return }
        if (fatal.get()) { finishWaiter(waiter, false); return }
        acknowledgements.add(waiter)
        // On expiry the owner is marked waitExpired, which hasUnconfirmedRelease reports while the
        // slot is still held.
        val timeout = Runnable { if (!waiter.completed) { owner.waitExpired.set(true); if (!fatal.get()) owner.cause = Cause.WAITER_DEADLINE; trace("waiter-deadline"); finishWaiter(waiter, false) } }
        waiter.timeout = timeout
        ui.postAtTime(timeout, deadline)
        // Later calls only wait on the release the first call started.
        if (!releaseRequested.compareAndSet(false, true)) { trace("release-await-existing"); return }
        // Bumping the generation drops every signal still queued from the active source.
        owner.phase = Phase.RELEASING; sourceGeneration.incrementAndGet(); trace("release-begin")
        if (!worker.post(::releaseOnce)) quarantine(Cause.WORKER_REJECTED)
    }

    private fun releaseOnce() {
        val created = player
        if (created == null) {
            // No player to release: both threads are stopped. If the build threw, the lease stays
            // quarantined; only when the build never ran (release came first) is the release confirmed.
            if (buildAttempted) { quarantine(Cause.BUILD_EXCEPTION); playbackThread.quitSafely(); thread.quitSafely(); return }
            releaseReturned.set(true); playbackBarrier.set(true); playbackThread.quitSafely(); thread.quitSafely(); ui.post(::confirmRelease); return
        }
        // A missing monitor quarantines but the release still proceeds.
        if (!releaseMonitorInstalled) quarantine(Cause.MONITOR_MISSING); try {
            if (created.playbackLooper != playbackThread.looper) quarantine(Cause.PLAYBACK_MISMATCH)
            // The phase only advances while no quarantine has happened.
            created.release(); releaseReturned.set(true); player = null; sourceListener = null; if (!fatal.get()) owner.phase = Phase.WAITING_PLAYBACK; trace("release-returned")
            // A task on the playback thread runs only after the player's own release work there has drained.
            if (!playback.post { playbackBarrier.set(true); trace("playback-barrier"); playbackThread.quitSafely(); ui.post(::confirmRelease) }) quarantine(Cause.BARRIER_REJECTED)
        } catch (exception: Exception) { quarantine(Cause.RELEASE_EXCEPTION, exception) }
        finally { thread.quitSafely() }
    }

    /**
     * Runs on the main thread, posted either by the playback barrier or by the no-player path.
     */
    private fun confirmRelease() {
        if (released.get()) return
        if (!fatal.get() && releaseReturned.get() && playbackBarrier.get()) {
            // The surface is released once; a failure here quarantines and keeps the slot.
            if (!surfaceClosed) try { surface.release(); surfaceClosed = true } catch (exception: Exception) { quarantine(Cause.SURFACE_EXCEPTION, exception); return }
            // The slot must still hold this owner; otherwise nothing is freed.
            if (!currentOwner.compareAndSet(owner, null)) { quarantine(Cause.OWNER_MISMATCH); return }
            // "confirmed-late" marks a confirmation after a release timeout or after some waiter's
            // deadline passed.
            released.set(true); owner.phase = Phase.CONFIRMED; trace(if (releaseTimedOut.get() || owner.waitExpired.get()) "confirmed-late" else "confirmed"); finishWaiters(true); return
        }
        // A quarantined or unfinished release fails all waiters and leaves the slot held.
        finishWaiters(false)
    }

    private fun finishWaiter(waiter: Waiter, confirmed: Boolean) {
        if (waiter.completed) return
        waiter.completed = true; waiter.timeout?.let(ui::removeCallbacks); waiter.timeout = null; acknowledgements.remove(waiter)
        // A confirmation counts only before the waiter's deadline: release called at uptime 10000
        // gets deadline 12000, so confirmation at 12000 or later yields false.
        val accepted = confirmed && SystemClock.uptimeMillis() < waiter.deadline
        // A throwing ack is logged so the other waiters still get answered.
        try { waiter.ack(accepted) } catch (exception: Exception) { trace("ack-exception", exception) }
    }

    /**
     * Iterates a copy because finishWaiter removes each waiter from the list.
     */
    private fun finishWaiters(confirmed: Boolean) { acknowledgements.toList().forEach { finishWaiter(it, confirmed) } }

    companion object {
        private const val WAITER_MS = 2_000L
        private val nextOwner = AtomicLong(0L)
        // Only one lease may hold the player at a time; the slot is cleared once a release is confirmed.
        private val currentOwner = AtomicReference<Owner?>(null)

        @JvmStatic fun hasOutstandingPlayer(): Boolean = currentOwner.get() != null
        /**
         * True while the held owner is quarantined or has had a waiter expire; a normally
         * releasing owner returns false.
         */
        @JvmStatic fun hasUnconfirmedRelease(): Boolean = currentOwner.get()?.let { it.phase == Phase.QUARANTINED || it.waitExpired.get() } == true

        fun acquire(context: Context, source: String, surface: Surface, events: (String) -> Unit): LaunchesTvPlayerLease? {
            val owner = Owner(nextOwner.incrementAndGet())
            // Fails while any owner still holds the slot, including one left there by a
            // quarantine.
            if (!currentOwner.compareAndSet(null, owner)) { Log.i("TQLaunchesLease", "phase=acquire-blocked outstanding=true"); return null }
            // If the constructor throws, the owner is marked quarantined but stays in the slot, so
            // later acquire calls return null.
            return try { LaunchesTvPlayerLease(context.applicationContext, source, surface, events, owner) }
            catch (exception: Exception) { owner.phase = Phase.QUARANTINED; owner.cause = Cause.CONSTRUCTOR_EXCEPTION; Log.w("TQLaunchesLease", "owner=${owner.id} phase=quarantined cause=CONSTRUCTOR_EXCEPTION exception=${exception.javaClass.simpleName}"); null }
        }
    }
}
