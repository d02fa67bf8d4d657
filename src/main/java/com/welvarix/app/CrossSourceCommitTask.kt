/*
 * Runs a cross-source merge commit on the UI handler, but only while the activity still matches
 * the state captured at scheduling and the remote has gone quiet. The task tracks itself through
 * activity.tvCrossSourceCommitTask: every exit clears that slot except the quiet-wait path, which
 * reposts itself. When the activity is paused or sourceGate is visible, the merge is marked
 * pending instead of committed.
 */
package com.welvarix.app

import android.os.SystemClock
import android.util.Log
import android.view.View

class CrossSourceCommitTask(
    private val activity: NativeLiveActivity,
    private val current: () -> Boolean,
    private val generation: Long,
    private val loadGeneration: Long,
    private val requestedSource: String,
    private val commit: () -> Unit,
) : Runnable {
    override fun run() {
        // A newer task has replaced this one in the slot, so this run exits and leaves the slot
        // alone.
        if (activity.tvCrossSourceCommitTask !== this) return
        if (!current() ||
            activity.isFinishing ||
            activity.isDestroyed ||
            generation != activity.crossSourceMergeGeneration ||
            loadGeneration != activity.sourceLoadGeneration ||
            requestedSource != activity.activeSource
        ) {
            activity.tvCrossSourceCommitTask = null
            return
        }
        if (activity.liveActivityPaused || activity.sourceGate.visibility == View.VISIBLE) {
            activity.tvCrossSourceCommitTask = null
            activity.tvCrossSourceMergePending = true
            return
        }
        if (activity.sourceLoading) {
            activity.tvCrossSourceCommitTask = null
            return
        }
        // Wait until the remote has been idle for 450 ms before committing.
        val quietForMs = SystemClock.elapsedRealtime() - activity.tvLiveLastInput
        if (quietForMs < 450L) {
            // Reposts for the rest of the window, at least 16 ms; for example, 300 ms of quiet
            // waits 150 ms more.
            activity.ui.postDelayed(this, (450L - quietForMs).coerceAtLeast(16L))
            return
        }
        // Clearing the slot before commit keeps a task scheduled from inside commit from being
        // wiped.
        activity.tvCrossSourceCommitTask = null
        val commitStartedAt = SystemClock.elapsedRealtime()
        commit()
        Log.i(
            "TQNativeLive",
            "merge389 uiCommitMs=${SystemClock.elapsedRealtime() - commitStartedAt}",
        )
    }
}
