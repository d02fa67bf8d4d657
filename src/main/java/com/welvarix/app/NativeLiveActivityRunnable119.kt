package com.welvarix.app

import android.webkit.WebView

/**
 * When run, forwards the captured values unchanged to NativeLiveActivity.lambdaRunnable119.
 */
public final class NativeLiveActivityRunnable119(
  private val generation: Long,
  private val activity: NativeLiveActivity,
  private val token: Long,
  private val webView: WebView,
  private val attempt: Int,
  private val retryLimit: Int,
  private val step: Int
) : Runnable { override fun run() = NativeLiveActivity.lambdaRunnable119(generation, activity, token, webView, attempt, retryLimit, step) }
