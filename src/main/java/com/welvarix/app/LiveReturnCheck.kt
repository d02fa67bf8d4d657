/*
 * Runnable for one live-return check step that forwards its stored state to
 * MainActivity.checkLiveReturn.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref

/**
 * phase is a plain String fixed at construction, while the Ref fields can change between runs
 * through other holders of the same boxes.
 */
class LiveReturnCheck(
    val completed: Ref.BooleanRef,
    val stamp: Long,
    val token: String,
    val activity: MainActivity,
    val ticket: TvCentralLiveReturnPolicy.Ticket,
    val timeout: Ref.ObjectRef<Runnable?>,
    val checking: Ref.BooleanRef,
    val attempt: Ref.IntRef,
    val shownAt: Ref.LongRef,
    val pollCount: Ref.IntRef,
    val phase: String,
    val poll: Ref.ObjectRef<Runnable?>
) : Runnable {
    override fun run() = MainActivity.checkLiveReturn(completed, stamp, token, activity, ticket, timeout, checking, attempt, shownAt, pollCount, phase, poll)
}
