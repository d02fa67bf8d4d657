/*
 * Runnable for one roster-image check step that forwards its stored state to
 * MainActivity.checkRosterImage.
 */
package com.welvarix.app

import android.widget.ImageView
import kotlin.jvm.internal.Ref

class RosterImageCheck(
    val completed: Ref.BooleanRef,
    val activity: MainActivity,
    val strictRoster: Boolean,
    val checking: Ref.BooleanRef,
    val image: ImageView,
    val stamp: Long,
    val poll: Ref.ObjectRef<Runnable?>,
    val attempt: Ref.IntRef,
    val blackAttempts: Ref.IntRef,
    val onDone: () -> Unit,
    val deadline: Long,
    val shownAt: Ref.LongRef
) : Runnable {
    /**
     * Arguments go in the handler's order, not the constructor's; attempt and blackAttempts are
     * separate counter boxes.
     */
    override fun run() = MainActivity.checkRosterImage(completed, activity, strictRoster, checking, image, stamp, poll, attempt, blackAttempts, onDone, deadline, shownAt)
}
