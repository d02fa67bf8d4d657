package com.welvarix.app

import android.webkit.WebView
import kotlin.jvm.internal.Ref

/**
 * Unlike WebViewReadyCheck, this takes an onPoll callback rather than a phase String, and there is no
 * onGiveUp.
 */
class WebViewPoll(
    val completed: Ref.BooleanRef,
    val webView: WebView,
    val poll: Ref.ObjectRef<Runnable?>,
    val stamp: Long,
    val onReady: () -> Unit,
    val deadline: Long,
    val onRetry: () -> Unit,
    val onPoll: () -> Unit,
    val activity: MainActivity
) : Runnable {
    override fun run() = MainActivity.pollWebView(completed, webView, poll, stamp, onReady, deadline, onRetry, onPoll, activity)
}
