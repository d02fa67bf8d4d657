/*
 * Bridges WebView's visual-state callback to awaitCompleteCentralComposed. On completion it
 * forwards the captured ticket, flag, presentation, selection, probe and start time. The request
 * id is ignored, so the values captured at construction carry the context.
 */
package com.welvarix.app

import android.webkit.WebView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class AwaitCompleteCentralVisualStateCallback(
    private val activity: MainActivity,
    private val ticket: TvCentralLiveReturnPolicy.Ticket,
    private val requestInFlight: Ref.BooleanRef,
    private val presentation: JSONObject,
    private val selected: String,
    private val probe: Ref.ObjectRef<Runnable>,
    private val startedAt: Long
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        awaitCompleteCentralComposed(
            activity,
            ticket,
            requestInFlight,
            presentation,
            selected,
            probe,
            startedAt
        )
    }
}
