package com.welvarix.app

import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * Passes the captured values and the received string, which may be null, to receivePromoImageValue.
 */
public final class PromoImageValueCallback(
  private val generation: Long,
  private val activity: NativeLiveActivity,
  private val webView: WebView,
  private val token: Long,
  private val attempt: Int,
  private val retryLimit: Int,
  private val retryDelayMs: Int
) : ValueCallback<String> { override fun onReceiveValue(value: String?) = NativeLiveActivity.receivePromoImageValue(generation, activity, webView, token, attempt, retryLimit, retryDelayMs, value) }
