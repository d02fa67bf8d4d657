/*
 * Wraps a WebView so that a document-start script is registered with WebView at most once, limited
 * to two YouTube origins, and can later be unregistered. install checks that the feature is
 * supported, keeps the ScriptHandler that addDocumentStartJavaScript returns, and records the
 * outcome in status. close drops that handler, marks the guard CLOSED and removes the script. The
 * script acts only in child frames whose path is /embed/ followed by an 11-character id. It
 * records which of its three hooks took effect on a window property.
 */
package com.welvarix.app

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Registers a document-start script for YouTube embed frames that makes
 * canPlayType, MediaSource.isTypeSupported and mediaCapabilities.decodingInfo
 * report AV1 and VP9 video types as unsupported.
 */
class MusicAvcCapabilityGuard(private val web: WebView) : AutoCloseable {
    enum class Status { NEW, REGISTERED, UNSUPPORTED, FAILED, CLOSED }

    var status: Status = Status.NEW
        private set

    private var handler: ScriptHandler? = null
    private var attempted = false

    fun install(): Status {
        // Once an attempt has been made, or the guard is closed, the stored status is returned
        // without retrying, so UNSUPPORTED or FAILED is final for this instance.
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
        // The handler is cleared and attempted is set before removal, so a later install returns
        // CLOSED instead of registering again; runCatching swallows any failure from remove.
        val previous = handler
        handler = null
        attempted = true
        status = Status.CLOSED
        runCatching { previous?.remove() }
    }

    companion object {
        /**
         * The script repeats this origin check itself, because the origin set here only limits
         * where WebView injects it.
         */
        private val ORIGINS = setOf("https://www.youtube-nocookie.com", "https://www.youtube.com")
        /**
         * Splitting "/embed/abcdefghijk" gives ["", "embed", "abcdefghijk"], which has length 3,
         * and a trailing slash adds an empty fourth part. blocked matches only strings that start
         * with video/ and contain av01, av1, vp09 or vp9 as a token not joined to other letters or
         * digits. So 'video/webm; codecs="vp9"' is denied while 'video/mp4; codecs="avc1.4d401f"'
         * reaches the native call. Each hook sets its flag only if the replaced property actually
         * holds the wrapper, and the status becomes installed, partial or unavailable from the sum
         * of the three flags.
         */
        internal val SCRIPT = """
(function () {
  'use strict';
  // Private document-start experiment. The owner is the Music WebView only.
  if (window.top === window) return;
  var origin = window.location.origin;
  if (origin !== 'https://www.youtube-nocookie.com' && origin !== 'https://www.youtube.com') return;
  var parts = window.location.pathname.split('/');
  if (parts.length !== 3 && !(parts.length === 4 && parts[3] === '')) return;
  if (parts[0] !== '' || parts[1] !== 'embed' || parts[2].length !== 11 || /[^A-Za-z0-9_-]/.test(parts[2])) return;
  var key = '__tqMusicAvcExperimentLab2';
  if (window[key]) return;
  var state = {version: 1, policy: 'fire-av1-vp9-deny', status: 'installing', canPlayType: 0, mediaSource: 0, mediaCapabilities: 0};
  window[key] = state;
  // Same deny predicate as Fire YoutubeCodecPolicy.guardScript with both
  // block flags true. This does not turn any native negative answer positive.
  // VP8, bare MIME and audio remain native; actual selected AVC must be observed.
  function blocked(value) {
    var s = String(value || '').trim().toLowerCase();
    if (s.indexOf('video/') !== 0) return false;
    return /(^|[^a-z0-9])(?:av01|av1)(?=[^a-z0-9]|$)/.test(s) ||
      /(^|[^a-z0-9])(?:vp09|vp9)(?=[^a-z0-9]|$)/.test(s);
  }
  try {
    var mediaPrototype = window.HTMLMediaElement && window.HTMLMediaElement.prototype;
    var originalCanPlay = mediaPrototype && mediaPrototype.canPlayType;
    if (typeof originalCanPlay === 'function') {
      var canPlay = function (type) { return blocked(type) ? '' : originalCanPlay.apply(this, arguments); };
      mediaPrototype.canPlayType = canPlay;
      if (mediaPrototype.canPlayType === canPlay) state.canPlayType = 1;
    }
  } catch (_) {}
  try {
    var source = window.MediaSource;
    if (source && typeof source.isTypeSupported === 'function') {
      var originalType = source.isTypeSupported.bind(source);
      var isTypeSupported = function (type) { return blocked(type) ? false : originalType.apply(null, arguments); };
      source.isTypeSupported = isTypeSupported;
      if (source.isTypeSupported === isTypeSupported) state.mediaSource = 1;
    }
  } catch (_) {}
  try {
    var capabilities = navigator.mediaCapabilities;
    if (capabilities && typeof capabilities.decodingInfo === 'function') {
      var originalInfo = capabilities.decodingInfo.bind(capabilities);
      var decodingInfo = function (config) {
        var type = config && config.video && config.video.contentType;
        if (blocked(type)) return Promise.resolve({supported: false, smooth: false, powerEfficient: false, keySystemAccess: null});
        return originalInfo.apply(null, arguments);
      };
      capabilities.decodingInfo = decodingInfo;
      if (capabilities.decodingInfo === decodingInfo) state.mediaCapabilities = 1;
    }
  } catch (_) {}
  var hooks = state.canPlayType + state.mediaSource + state.mediaCapabilities;
  state.status = hooks === 3 ? 'installed' : hooks === 0 ? 'unavailable' : 'partial';
})();
""".trimIndent()
    }
}
