package com.welvarix.app

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

internal class MusicStageConsoleClient : WebChromeClient() {
    override fun onConsoleMessage(m: ConsoleMessage?): Boolean {
        // Messages are cut to 220 characters; returning true marks them handled.
        runCatching {
            Log.i("TQMUSIC", "js[${m?.messageLevel()?.name ?: ""}] " +
                (m?.message() ?: "").take(220))
        }
        return true
    }
}
