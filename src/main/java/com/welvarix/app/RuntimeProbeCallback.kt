/*
 * Script-result callback for a runtime probe that forwards the expected runtime and token, the
 * WebView, the previous home URL and appearance values, and the raw result to
 * MainActivity.onRuntimeProbeResult.
 */
package com.welvarix.app

import android.webkit.ValueCallback
import android.webkit.WebView

class RuntimeProbeCallback(
    val activity: MainActivity,
    val expectedRuntime: String,
    val expectedToken: String,
    val webView: WebView,
    val oldHomeUrl: String,
    val oldAppearance: String,
    val webViewPaused: Boolean,
    val page: Boolean,
    val stamp: Long
) : ValueCallback<String> {
    override fun onReceiveValue(raw: String?) = MainActivity.onRuntimeProbeResult(activity, expectedRuntime, expectedToken, webView, oldHomeUrl, oldAppearance, webViewPaused, page, stamp, raw)
}
