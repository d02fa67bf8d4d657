package com.welvarix.app

import kotlin.jvm.internal.Ref

/**
 * completed holds a Runnable box, not a flag; checking is the boolean, and outcome stays fixed at
 * construction.
 */
class RosterRuntimeCheck(
    val shownAt: Long,
    val activity: MainActivity,
    val completed: Ref.ObjectRef<Runnable?>,
    val checking: Ref.BooleanRef,
    val settings: RosterRuntimeController,
    val expectedToken: String,
    val expectedRuntime: String,
    val deadline: Long,
    val outcome: String
) : Runnable {
    override fun run() = MainActivity.checkRosterRuntime(shownAt, activity, completed, checking, settings, expectedToken, expectedRuntime, deadline, outcome)
}
