/*
 * Wraps a handoff deadline check as a Runnable. run passes the done flag, callbacks, generation,
 * start time and deadline to runHandoffDeadline. done is a Ref, so its holders see any change made
 * to it.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref

    internal class HandoffDeadlineRunnable(
        private val done: Ref.BooleanRef,
        private val onStart: () -> Unit,
        private val generation: Long,
        private val startedAt: Long,
        private val deadline: Long,
        private val activity: MainActivity,
        private val onEnd: () -> Unit
    ) : Runnable {
        override fun run() {
            runHandoffDeadline(
                done,
                onStart,
                generation,
                startedAt,
                deadline,
                activity,
                onEnd
            )
        }
    }
