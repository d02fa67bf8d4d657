/*
 * Runnable that forwards a live-return poll to MainActivity.pollLiveReturn.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref

/**
 * timeout is held as a direct Runnable here, not inside a Ref box.
 */
class LiveReturnPoll(
    val completed: Ref.BooleanRef,
    val activity: MainActivity,
    val ticket: TvCentralLiveReturnPolicy.Ticket,
    val attempt: Ref.IntRef,
    val shownAt: Ref.LongRef,
    val timeout: Runnable,
    val poll: Ref.ObjectRef<Runnable?>
) : Runnable {
    override fun run() = MainActivity.pollLiveReturn(completed, activity, ticket, attempt, shownAt, timeout, poll)
}
