package com.welvarix.app

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView

/**
 * Plays one theme clip (theme [id], asset [key]) looped on a TextureView behind the central page.
 * The texture's lifecycle goes through NativeThemeTextureFrame, so a composition ticket exists
 * only once the clip has rendered into the current texture and that frame was committed.
 */
class NativeThemeVideoController internal constructor(
    val view: TextureView,
    val id: String,
    val key: String,
    val request: String,
    val generation: Long,
    private val open: (MediaPlayer) -> Unit
) : TextureView.SurfaceTextureListener {
    private val frame = NativeThemeTextureFrame(commitRequired = true)
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var texture: SurfaceTexture? = null
    var released = false
        private set

    init {
        view.surfaceTextureListener = this
        view.surfaceTexture?.let { onSurfaceTextureAvailable(it, view.width, view.height) }
    }

    /** The current composition's ticket, or null until a rendered frame has been committed. */
    internal fun composition(): NativeThemeTextureFrame.Ticket? =
        texture?.let { current -> frame.ticket(current)?.takeIf { frame.matchesCurrentTicket(current, it) } }

    internal fun matchesCurrentComposition(
        id: String,
        key: String,
        request: String,
        generation: Long,
        composition: NativeThemeTextureFrame.Ticket
    ): Boolean = !released && id == this.id && key == this.key && request == this.request &&
        generation == this.generation && frame.matchesCurrentTicket(texture, composition)

    override fun onSurfaceTextureAvailable(value: SurfaceTexture, width: Int, height: Int) {
        if (released) return
        texture = value
        frame.available(value, width, height, SystemClock.uptimeMillis(), value.timestamp)
        val created = Surface(value).also { surface = it }
        player = runCatching {
            MediaPlayer().apply {
                setSurface(created)
                isLooping = true
                setVolume(0f, 0f)
                open(this)
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        }.onFailure { Log.i(TAG, "theme video failed id=$id", it) }.getOrNull()
    }

    override fun onSurfaceTextureSizeChanged(value: SurfaceTexture, width: Int, height: Int) {
        frame.changed(value, width, height, SystemClock.uptimeMillis())
    }

    override fun onSurfaceTextureUpdated(value: SurfaceTexture) {
        val now = SystemClock.uptimeMillis()
        val producer = player ?: return
        if (!frame.rendered(producer, now) || !frame.updated(value, value.timestamp, now)) return
        val ticket = frame.ticket(value) ?: return
        // The frame counts as composed only once HWUI committed the draw that shows it.
        val observer = view.viewTreeObserver
        if (observer.isAlive) observer.registerFrameCommitCallback { frame.committed(value, ticket, true) }
    }

    override fun onSurfaceTextureDestroyed(value: SurfaceTexture): Boolean {
        frame.destroyed(SystemClock.uptimeMillis())
        stopPlayer()
        texture = null
        return true
    }

    /** Stops the clip and drops the texture; the controller is spent afterwards. */
    fun release(reason: String): Boolean {
        if (released) return true
        released = true
        stopPlayer()
        frame.close(SystemClock.uptimeMillis())
        texture = null
        view.surfaceTextureListener = null
        Log.i(TAG, "theme video released id=$id reason=$reason")
        return true
    }

    private fun stopPlayer() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        surface?.release()
        surface = null
    }

    private companion object {
        const val TAG = "TQCentralReturn"
    }
}
