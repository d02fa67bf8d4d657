package com.welvarix.app

import android.webkit.WebView

/**
 * When run, forwards the captured values unchanged to NativeLiveActivity.checkPromoImageLoaded.
 */
public final class PromoImageCheckRunnable(
  private val generation: Long,
  private val activity: NativeLiveActivity,
  private val token: Long,
  private val webView: WebView,
  private val attempt: Int,
  private val retryLimit: Int,
  private val retryDelayMs: Int
) : Runnable { override fun run() = NativeLiveActivity.checkPromoImageLoaded(generation, activity, token, webView, attempt, retryLimit, retryDelayMs) }
