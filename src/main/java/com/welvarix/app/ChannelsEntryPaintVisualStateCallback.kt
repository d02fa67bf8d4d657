/*
 * Relays a WebView visual-state completion back to NativeLiveActivity so it can re-run the
 * channels entry paint check with the captured view, size and attempt.
 */
package com.welvarix.app

import android.webkit.WebView

internal class ChannelsEntryPaintVisualStateCallback(
    private val epoch: Long,
    private val serial: Long,
    private val activity: NativeLiveActivity,
    private val web: WebView,
    private val width: Int,
    private val height: Int,
    private val attempt: Int,
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        // Completions for any request id other than the captured epoch are ignored, so a stale
        // callback triggers no verify.
        if (requestId == epoch) {
            NativeLiveActivity.requestChannelsEntryPaintVerifyAgain(
                serial,
                activity,
                web,
                width,
                height,
                epoch,
                attempt,
            )
        }
    }
}
