package com.welvarix.app

import android.webkit.ValueCallback
import kotlin.jvm.internal.Ref

/**
 * pending holds a Runnable box, checking a boolean flag and onReady a callback; they are passed by
 * position, so order matters.
 */
class RosterRuntimeCallback(
    val startedAt: Long,
    val activity: MainActivity,
    val pending: Ref.ObjectRef<Runnable?>,
    val phase: String,
    val controller: RosterRuntimeController,
    val expectedToken: String,
    val expectedRuntime: String,
    val deadline: Long,
    val checking: Ref.BooleanRef,
    val onReady: () -> Unit,
    val onGiveUp: () -> Unit
) : ValueCallback<String> {
    override fun onReceiveValue(result: String?) = MainActivity.onRosterRuntimeResult(startedAt, activity, pending, phase, controller, expectedToken, expectedRuntime, deadline, checking, onReady, onGiveUp, result)
}
