/*
 * Forwards WebView console messages to logcat under the TQMUSIC tag, truncating text to 220
 * characters and returning true to mark each one handled.
 */
package com.welvarix.app

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

internal class MusicStageConsoleClient : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
        runCatching {
            Log.i("TQMUSIC", "js[${message?.messageLevel()?.name ?: ""}] " +
                (message?.message() ?: "").take(220))
        }
        return true
    }
}
