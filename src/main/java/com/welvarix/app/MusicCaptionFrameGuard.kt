/*
 * Registers a document-start script for two YouTube origins that adds a style element hiding the
 * caption window classes inside embed child frames. The guard lifecycle matches the codec guard:
 * install tries registration once and records the result in status, and close clears the handler,
 * marks CLOSED and removes the script. In the page, the style is attached at once if head or
 * documentElement exists, and otherwise on DOMContentLoaded. A window property holds the
 * installation count and a status string.
 */
package com.welvarix.app

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/** Document-start script that hides the caption windows inside YouTube embed frames. */
class MusicCaptionFrameGuard(private val web: WebView) : AutoCloseable {
    enum class Status { NEW, REGISTERED, UNSUPPORTED, FAILED, CLOSED }
    var status: Status = Status.NEW
        private set

    private var attempted = false
    private var handler: ScriptHandler? = null

    fun install(): Status {
        // After any attempt or after close, install only reports the stored status, so a second
        // call never adds a second script.
        if (status == Status.CLOSED || attempted) return status
        attempted = true
        status = try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                Status.UNSUPPORTED
            } else {
                handler = WebViewCompat.addDocumentStartJavaScript(web, SCRIPT, ORIGINS)
                Status.REGISTERED
            }
        } catch (_: RuntimeException) { Status.FAILED }
        return status
    }

    override fun close() {
        // The handler is nulled and the status set before remove runs, so the guard ends CLOSED
        // even if removal throws inside runCatching.
        val previous = handler
        handler = null
        attempted = true
        status = Status.CLOSED
        runCatching { previous?.remove() }
    }

    companion object {
        private val ORIGINS = setOf("https://www.youtube-nocookie.com", "https://www.youtube.com")
        /**
         * installStyle returns early once installations is 1. If an element with the same id
         * already exists, it records id-conflict and adds no second style. The !important rules
         * override normal declarations of display and visibility on .ytp-caption-window-container
         * and .caption-window. If an exception is thrown while attaching the style, it records
         * install-error.
         */
        const val SCRIPT = """
(function () {
  'use strict';
  if (window.top === window) return;
  var origin = window.location.origin;
  if (origin !== 'https://www.youtube-nocookie.com' && origin !== 'https://www.youtube.com') return;
  var parts = window.location.pathname.split('/');
  if (parts.length !== 3 && !(parts.length === 4 && parts[3] === '')) return;
  if (parts[0] !== '' || parts[1] !== 'embed' || parts[2].length !== 11 || /[^A-Za-z0-9_-]/.test(parts[2])) return;
  var key = '__tqMusicCaptionFrameGuardLab2';
  if (window[key]) return;
  var state = {status: 'waiting-dom', installations: 0};
  window[key] = state;
  function installStyle() {
    if (state.installations !== 0) return;
    try {
      var parent = document.head || document.documentElement;
      if (!parent) { state.status = 'no-parent'; return; }
      if (document.getElementById('tq-music-caption-frame-guard-lab2')) {
        state.status = 'id-conflict'; return;
      }
      var style = document.createElement('style');
      style.id = 'tq-music-caption-frame-guard-lab2';
      style.textContent = '.ytp-caption-window-container,.caption-window{display:none!important;visibility:hidden!important}';
      parent.appendChild(style);
      state.installations = 1;
      state.status = 'style-attached';
    } catch (_) { state.status = 'install-error'; }
  }
  if (document.head || document.documentElement) installStyle();
  else document.addEventListener('DOMContentLoaded', installStyle, {once: true});
})();
"""
    }
}
