/*
 * Receives a script result during a live-return attempt and forwards it, with the attempt state,
 * to MainActivity.onLiveReturnResult.
 */
package com.welvarix.app

import android.webkit.ValueCallback
import kotlin.jvm.internal.Ref

/**
 * The Ref fields are mutable boxes, so a write the handler makes through one is seen by every
 * other holder of the same box.
 */
class LiveReturnCallback(
    val completed: Ref.BooleanRef,
    val activity: MainActivity,
    val attempt: Ref.IntRef,
    val timeout: Ref.ObjectRef<Runnable?>,
    val scrollApplied: Ref.BooleanRef,
    val allowScroll: Boolean,
    val ticket: TvCentralLiveReturnPolicy.Ticket,
    val token: String,
    val stamp: Long,
    val shownAt: Ref.LongRef,
    val pollCount: Ref.IntRef,
    val poll: Ref.ObjectRef<Runnable?>
) : ValueCallback<String> {
    /**
     * raw may be null and is passed last, unchanged.
     */
    override fun onReceiveValue(raw: String?) = MainActivity.onLiveReturnResult(completed, activity, attempt, timeout, scrollApplied, allowScroll, ticket, token, stamp, shownAt, pollCount, poll, raw)
}
