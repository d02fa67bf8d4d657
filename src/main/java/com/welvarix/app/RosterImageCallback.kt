/*
 * Receives a script result while a roster image is checked and forwards it, with the image view,
 * polling state and completion callback, to MainActivity.onRosterImageResult.
 */
package com.welvarix.app

import android.webkit.ValueCallback
import android.widget.ImageView
import kotlin.jvm.internal.Ref

class RosterImageCallback(
    val completed: Ref.BooleanRef,
    val shownAt: Ref.LongRef,
    val strictRoster: Boolean,
    val stamp: Long,
    val activity: MainActivity,
    val image: ImageView,
    val checking: Ref.BooleanRef,
    val deadline: Long,
    val poll: Ref.ObjectRef<Runnable?>,
    val attempt: Ref.IntRef,
    val blackAttempts: Ref.IntRef,
    val onDone: () -> Unit
) : ValueCallback<String> {
    /**
     * The Ref flags and counters are mutable boxes, so changes the handler makes persist for any
     * later check that holds the same boxes.
     */
    override fun onReceiveValue(raw: String?) = MainActivity.onRosterImageResult(completed, shownAt, strictRoster, stamp, activity, image, checking, deadline, poll, attempt, blackAttempts, onDone, raw)
}
