package com.welvarix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.util.Log
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor

/**
 * Loads the poster a theme scene is composed on: the bundled default poster from assets (through
 * [openAsset], which hands over a stream this loader closes), a
 * downloaded theme's poster from its package, and the last one from memory. Decoding runs on
 * [executor]; the result is delivered on [main] together with where it came from.
 */
class TvCentralThemePosterLoader(
    private val openAsset: (String) -> InputStream,
    private val posterFile: (String) -> File?,
    private val executor: Executor,
    private val main: Handler
) {
    enum class Source { MEMORY, ASSET, FILE }

    @Volatile
    private var last: Pair<String, Bitmap>? = null

    /** [onLoaded] runs on the main thread; [onMissing] when the base has no poster or decoding fails. */
    fun load(base: String, onLoaded: (Source, Bitmap) -> Unit, onMissing: () -> Unit) {
        last?.takeIf { it.first == base && !it.second.isRecycled }?.let { hit ->
            main.post { onLoaded(Source.MEMORY, hit.second) }
            return
        }
        executor.execute {
            val loaded = runCatching {
                if (base == "original") {
                    openAsset(BundledDefaultTheme.POSTER_ASSET).use { BitmapFactory.decodeStream(it) }?.let { Source.ASSET to it }
                } else {
                    posterFile(base)?.takeIf { it.isFile }?.let { file -> BitmapFactory.decodeFile(file.path)?.let { Source.FILE to it } }
                }
            }.onFailure { Log.i(TAG, "poster failed base=$base", it) }.getOrNull()
            main.post {
                if (loaded == null) onMissing() else {
                    last = base to loaded.second
                    onLoaded(loaded.first, loaded.second)
                }
            }
        }
    }

    private companion object {
        const val TAG = "TQCentralReturn"
    }
}
