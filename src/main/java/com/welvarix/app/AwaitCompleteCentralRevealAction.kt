/*
 * Completes a request by releasing the shared in-flight flag and then revealing the final
 * presentation with the captured ticket, evidence and start time. Unlike the commit runnable, it
 * runs no currency checks before revealing.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref
import org.json.JSONObject

class AwaitCompleteCentralRevealAction(
    private val requestInFlight: Ref.BooleanRef,
    private val activity: MainActivity,
    private val finalPresentation: JSONObject,
    private val ticket: TvCentralLiveReturnPolicy.Ticket,
    private val finalEvidence: CentralReturnReady.Evidence,
    private val startedAt: Long
) : () -> Unit {
    override fun invoke() {
        requestInFlight.element = false
        awaitCompleteCentralReveal(
            activity,
            finalPresentation,
            ticket,
            finalEvidence,
            startedAt
        )
    }
}
