/*
 * WebView script-result callback for the footer capture that keeps the capture context and passes
 * it, with the script's raw string, to MainActivity.onFooterScriptResult.
 */
package com.welvarix.app

import android.graphics.Bitmap
import android.webkit.ValueCallback

class FooterScriptCallback(
    val activity: MainActivity,
    val stamp: Long,
    val scene: MainActivity.CentralScene,
    val footer: MainActivity.CentralSceneFooter,
    val pixels: TvCentralFooterProjection.Pixels,
    val bitmap: Bitmap,
    val overlay: Bitmap,
    val onResult: (Pair<Bitmap, String>?) -> Unit,
    val deadline: Long,
    val legacyViewOnly: Boolean,
    val onDone: () -> Unit
) : ValueCallback<String> {
    /**
     * raw is nullable and is forwarded unchanged, so the handler deals with a null result.
     */
    override fun onReceiveValue(raw: String?) = MainActivity.onFooterScriptResult(activity, stamp, scene, footer, pixels, bitmap, overlay, onResult, deadline, legacyViewOnly, onDone, raw)
}
