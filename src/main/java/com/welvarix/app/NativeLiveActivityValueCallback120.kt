package com.welvarix.app

import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * Passes the captured values and the received string, which may be null, to lambdaValue120.
 */
public final class NativeLiveActivityValueCallback120(
  private val generation: Long,
  private val activity: NativeLiveActivity,
  private val webView: WebView,
  private val token: Long,
  private val attempt: Int,
  private val retryLimit: Int,
  private val step: Int
) : ValueCallback<String> { override fun onReceiveValue(value: String?) = NativeLiveActivity.lambdaValue120(generation, activity, webView, token, attempt, retryLimit, step, value) }
