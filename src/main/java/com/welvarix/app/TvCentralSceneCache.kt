package com.welvarix.app

import android.graphics.Bitmap

/** Composed central scenes by poster base; a few entries, least recently stored dropped first. */
class TvCentralSceneCache(private val capacity: Int = 2) {
    data class Frame(val base: String, val signature: String, val bitmap: Bitmap)

    private val frames = LinkedHashMap<String, Frame>()

    @Synchronized
    fun peek(base: String): Frame? = frames[base]

    @Synchronized
    fun put(frame: Frame) {
        frames.remove(frame.base)
        frames[frame.base] = frame
        while (frames.size > capacity) frames.remove(frames.keys.first())
    }
}
