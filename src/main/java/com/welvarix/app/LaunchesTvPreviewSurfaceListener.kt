/*
 * Runs a trailer preview on a TextureView. When the surface appears, it acquires a player lease
 * for the row's trailer and forwards player events to the activity. It then either reports a
 * failure or arms a deadline. Every step first rechecks activePreview with the same view, row,
 * epoch, paint and owner, so callbacks from a superseded preview change nothing.
 */
package com.welvarix.app

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.webkit.WebView

internal class LaunchesTvPreviewSurfaceListener(
    private val activity: LaunchesTvActivity,
    private val view: TextureView,
    private val row: LaunchesTvCatalog.Item,
    private val epoch: Long,
    private val paint: Long,
    private val owner: WebView
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // The surface can arrive after the selection has moved on. In that case nothing is created
        // or acquired.
        if (!activity.activePreview(view, row, epoch, paint, owner)) {
            return
        }
        val output = Surface(texture)
        // The lease is stored on the activity. Events can arrive later, so the lambda rechecks
        // activePreview before forwarding anything.
        activity.lease = LaunchesTvPlayerLease.acquire(activity, row.trailer, output) { event ->
            if (activity.activePreview(view, row, epoch, paint, owner)) {
                // "failed" and "ended" pass on by name; "ready" follows "playing" by 240 ms; sizes are ignored.
                if (event == "failed" || event == "ended") activity.previewEvent(event, row, epoch, paint, owner, view)
                else if (event == "playing") view.postDelayed({
                    // This is checked again after the delay, because the preview may have been
                    // replaced during those 240 ms.
                    if (activity.activePreview(view, row, epoch, paint, owner)) {
                        activity.previewEvent("ready", row, epoch, paint, owner, view)
                    }
                }, 240)
            }
        }
        // A null lease means acquisition failed. The Surface made here is released, and the
        // failure goes through the same "failed" path as a player event.
        if (activity.lease == null) {
            output.release()
            activity.previewEvent("failed", row, epoch, paint, owner, view)
        } else {
            // Once a lease exists, a 6,000 ms deadline is armed through the activity.
            activity.armPreviewDeadline(view, row, epoch, paint, owner, 6_000L)
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        // Only a non-zero size on the texture still attached to this view triggers a crop update.
        if (width > 0 && height > 0 && view.surfaceTexture === texture) {
            activity.updatePreviewCrop()
        }
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        activity.heldTexture = texture
        // Returning false keeps the texture alive; the activity holds on to it.
        return false
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
