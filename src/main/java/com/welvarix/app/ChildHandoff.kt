package com.welvarix.app

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import kotlin.jvm.internal.Ref

private const val TAG = "TQCentralNav351"

/** The handoff step proper: starts the child and ends the handoff, once, for the current handoff only. */
internal fun runChildHandoff(done: Ref.BooleanRef, activity: MainActivity, handoff: TvCentralChildHandoff,
    onStart: () -> Unit, token: Long, generation: Long, onEnd: () -> Unit) {
    if (done.element || handoff.generation != generation || handoff.token != token ||
        activity.centralChildHandoff !== handoff || activity.centralHandoffGeneration != generation
    ) return
    done.element = true
    onStart()
    onEnd()
}

/** The deadline: whatever has not answered, the child starts now. */
internal fun runHandoffDeadline(done: Ref.BooleanRef, onStart: () -> Unit, generation: Long, startedAt: Long, deadline: Long,
    activity: MainActivity, onEnd: () -> Unit) {
    if (done.element || generation != activity.centralHandoffGeneration) return
    done.element = true
    val now = SystemClock.uptimeMillis()
    Log.i(TAG, "phase=handoff-deadline generation=$generation elapsed=${now - startedAt} late=${now - deadline}")
    onStart()
    onEnd()
}

internal fun onHandoffPixelCopyFinished(activity: MainActivity, onFinished: Runnable, generation: Long, bitmap: Bitmap,
    onCaptured: () -> Unit, pinned: Boolean, onSkipped: () -> Unit, onFailed: () -> Unit, startedAt: Long, deadline: Long,
    done: Ref.BooleanRef, copyResult: Int) {
    if (done.element || generation != activity.centralHandoffGeneration) {
        bitmap.recycle()
        return
    }
    val now = SystemClock.uptimeMillis()
    if (copyResult == PixelCopy.SUCCESS && now <= deadline) {
        activity.installCentralReturnGuard(bitmap, "handoff-cover")
        onCaptured()
    } else {
        bitmap.recycle()
        // With a pinned theme guard coming, a missing screen cover is only skipped.
        if (pinned) onSkipped() else onFailed()
    }
    Log.i(TAG, "phase=handoff-copy generation=$generation result=$copyResult elapsed=${now - startedAt}")
    onFinished.run()
}

/** The page's answer to the handoff prepare for [owner]: true in time goes on with the cover, anything else without. */
internal fun receiveHandoffValue(startGeneration: Long, activity: MainActivity, done: Ref.BooleanRef, pinned: Boolean,
    owner: String, generation: Long, onSuccess: () -> Unit, onFailure: () -> Unit, deadline: Long, received: String?) {
    if (done.element || generation != startGeneration || activity.centralHandoffGeneration != startGeneration) return
    val positive = received == "true" && SystemClock.uptimeMillis() <= deadline
    Log.i(TAG, "phase=handoff-prepared owner=$owner ok=$positive pinned=$pinned")
    if (positive) onSuccess() else onFailure()
}
