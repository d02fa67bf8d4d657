package com.welvarix.app

import android.graphics.Rect
import android.view.View

/** Projects the page footer band of the central WebView to window pixels and to the scene overlay. */
object TvCentralFooterProjection {
    /** [source]: the PixelCopy region in window pixels; [target]: where the copy goes in the overlay. */
    data class Pixels(val source: Rect, val target: Rect)

    /**
     * The bottom [footerHeight] px of [view], in window coordinates, scaled onto an overlay of
     * [width] x [height]. Null when the view is not laid out.
     */
    fun project(view: View, footerHeight: Int, width: Int, height: Int): Pixels? {
        if (view.width <= 0 || view.height <= 0 || footerHeight <= 0 || width <= 0 || height <= 0) return null
        val band = footerHeight.coerceAtMost(view.height)
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val source = Rect(location[0], location[1] + view.height - band, location[0] + view.width, location[1] + view.height)
        val scaledBand = (band.toLong() * height / view.height).toInt().coerceAtLeast(1)
        return Pixels(source, Rect(0, height - scaledBand, width, height))
    }
}
