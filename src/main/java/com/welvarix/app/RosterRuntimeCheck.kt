package com.welvarix.app

import kotlin.jvm.internal.Ref

/**
 * pending holds a Runnable box, not a flag; checking is the boolean, and phase stays fixed at
 * construction.
 */
class RosterRuntimeCheck(
    val startedAt: Long,
    val activity: MainActivity,
    val pending: Ref.ObjectRef<Runnable?>,
    val checking: Ref.BooleanRef,
    val controller: RosterRuntimeController,
    val expectedToken: String,
    val expectedRuntime: String,
    val deadline: Long,
    val phase: String
) : Runnable {
    override fun run() = MainActivity.checkRosterRuntime(startedAt, activity, pending, checking, controller, expectedToken, expectedRuntime, deadline, phase)
}
