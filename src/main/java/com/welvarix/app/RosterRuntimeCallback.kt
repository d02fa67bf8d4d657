package com.welvarix.app

import android.webkit.ValueCallback
import kotlin.jvm.internal.Ref

/**
 * webView holds a Runnable box, stamp a boolean flag and outcome a callback; they are passed by
 * position, so order matters.
 */
class RosterRuntimeCallback(
    val shownAt: Long,
    val activity: MainActivity,
    val webView: Ref.ObjectRef<Runnable?>,
    val requestKey: String,
    val settings: RosterRuntimeController,
    val expectedToken: String,
    val expectedRuntime: String,
    val deadline: Long,
    val stamp: Ref.BooleanRef,
    val outcome: () -> Unit,
    val onGiveUp: () -> Unit
) : ValueCallback<String> {
    override fun onReceiveValue(result: String?) = MainActivity.onRosterRuntimeResult(shownAt, activity, webView, requestKey, settings, expectedToken, expectedRuntime, deadline, stamp, outcome, onGiveUp, result)
}
