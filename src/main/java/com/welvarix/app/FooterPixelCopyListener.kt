/*
 * PixelCopy completion listener that keeps the footer capture context and hands it, with the
 * copy's result code, to MainActivity.onFooterPixelCopyFinished.
 */
package com.welvarix.app

import android.graphics.Bitmap
import android.view.PixelCopy

class FooterPixelCopyListener(
    val stamp: Long,
    val activity: MainActivity,
    val footer: MainActivity.CentralSceneFooter,
    val pixels: TvCentralFooterProjection.Pixels,
    val deadline: Long,
    val page: Boolean,
    val onDone: () -> Unit,
    val scene: MainActivity.CentralScene,
    val bitmap: Bitmap,
    val onResult: (Pair<Bitmap, String>?) -> Unit,
    val overlay: Bitmap
) : PixelCopy.OnPixelCopyFinishedListener {
    /**
     * The PixelCopy result code goes last, after the stored fields, which are passed in the
     * constructor's order.
     */
    override fun onPixelCopyFinished(result: Int) = MainActivity.onFooterPixelCopyFinished(stamp, activity, footer, pixels, deadline, page, onDone, scene, bitmap, onResult, overlay, result)
}
