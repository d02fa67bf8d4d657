/*
 * Completes a request by releasing the shared in-flight flag and then scheduling another probe for
 * the same ticket through the shared probe reference.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref

class AwaitCompleteCentralScheduleAction(
    private val requestInFlight: Ref.BooleanRef,
    private val activity: MainActivity,
    private val probe: Ref.ObjectRef<Runnable>,
    private val ticket: TvCentralLiveReturnPolicy.Ticket
) : () -> Unit {
    override fun invoke() {
        requestInFlight.element = false
        awaitCompleteCentralSchedule(activity, probe, ticket)
    }
}
