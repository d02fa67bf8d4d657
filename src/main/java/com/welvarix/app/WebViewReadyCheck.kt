/*
 * Runnable for a WebView readiness check that forwards its state to
 * MainActivity.checkWebViewReady.
 */
package com.welvarix.app

import android.webkit.WebView
import kotlin.jvm.internal.Ref

class WebViewReadyCheck(
    val completed: Ref.BooleanRef,
    val stamp: Long,
    val activity: MainActivity,
    val onReady: () -> Unit,
    val poll: Ref.ObjectRef<Runnable?>,
    val onRetry: () -> Unit,
    val webView: WebView,
    val deadline: Long,
    val phase: String,
    val onGiveUp: () -> Unit
) : Runnable {
    /**
     * completed and poll are shared mutable boxes; onReady, onRetry and onGiveUp are passed on as
     * callbacks.
     */
    override fun run() = MainActivity.checkWebViewReady(completed, stamp, activity, onReady, poll, onRetry, webView, deadline, phase, onGiveUp)
}
