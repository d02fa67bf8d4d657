/*
 * Runnable that forwards a live-return timeout, with its ticket, completion flag, timeout box and
 * attempt counter, to MainActivity.onLiveReturnTimeout.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref

class LiveReturnTimeout(
    val activity: MainActivity,
    val ticket: TvCentralLiveReturnPolicy.Ticket,
    val completed: Ref.BooleanRef,
    val timeout: Ref.ObjectRef<Runnable?>,
    val attempt: Ref.IntRef
) : Runnable {
    override fun run() = MainActivity.onLiveReturnTimeout(activity, ticket, completed, timeout, attempt)
}
