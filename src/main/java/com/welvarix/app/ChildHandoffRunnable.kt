/*
 * Packages a child handoff as a Runnable so it can be posted or scheduled. run forwards every
 * captured value unchanged to runChildHandoff, including the mutable done flag.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref

    internal class ChildHandoffRunnable(
        private val done: Ref.BooleanRef,
        private val activity: MainActivity,
        private val handoff: TvCentralChildHandoff,
        private val onStart: () -> Unit,
        private val token: Long,
        private val generation: Long,
        private val onEnd: () -> Unit
    ) : Runnable {
        override fun run() {
            runChildHandoff(done, activity, handoff, onStart, token, generation, onEnd)
        }
    }
