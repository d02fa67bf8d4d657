/*
 * Follows one texture from availability through resizes, producer rendering, frame updates and
 * commit, and decides whether it can be shown. epoch advances when the texture is replaced or
 * destroyed. geometryEpoch advances on every composition invalidation and resets the update count
 * and commit state. The expected order is available, rendered, updated with a new timestamp,
 * ticket, then committed with that ticket. ready then holds until the next invalidation. expired
 * flags a geometry left uncommitted for COMMIT_TIMEOUT_MS, and close leaves every method refusing
 * until available is called again.
 */
package com.welvarix.app

/**
 * Tracks one texture's lifecycle. A ticket is issued only after this texture's
 * producer has rendered and updated it, and readiness requires a commit for the
 * current geometry epoch.
 */
internal class NativeThemeTextureFrame(val commitRequired: Boolean) {
    var epoch = 0L
        private set
    var geometryEpoch = 0L
        private set
    var committedEpoch = -1L
        private set
    var startedAtMs = 0L
        private set
    var updateCount = 0L
        private set
    var updatedAtMs = -1L
        private set
    private var producerAtMs = -1L
    var commitObserved = false
        private set

    private var texture: Any? = null
    private var producerOutput: Any? = null
    private var width = 0
    private var height = 0
    private var createdAtMs = 0L
    private var textureTimestamp = 0L
    private var timestampFloor = 0L
    private var closed = false

    fun available(
        value: Any,
        newWidth: Int,
        newHeight: Int,
        now: Long,
        currentTimestamp: Long = 0L,
    ) {
        // A new texture advances epoch, so tickets issued earlier no longer match. Clearing
        // producerOutput lets the next rendered call bind a producer.
        epoch++
        texture = value
        producerOutput = null
        producerAtMs = -1L
        createdAtMs = now
        width = newWidth
        height = newHeight
        closed = false
        // Negative timestamps are stored as 0.
        textureTimestamp = currentTimestamp.coerceAtLeast(0L)
        invalidateComposition(now)
    }

    fun changed(value: Any, newWidth: Int, newHeight: Int, now: Long): Boolean {
        if (closed || texture !== value || newWidth <= 0 || newHeight <= 0) return false
        // An equal size returns false and leaves the current composition untouched.
        if (width == newWidth && height == newHeight) return false
        width = newWidth
        height = newHeight
        invalidateComposition(now)
        return true
    }

    fun rendered(value: Any, renderTimeMs: Long): Boolean {
        // Renders stamped before the texture was created are rejected.
        if (closed || texture == null || width <= 0 || height <= 0 || renderTimeMs < createdAtMs) return false
        val producer = producerOutput
        // The first value that renders becomes the producer and keeps its first render time. Later
        // calls with the same value change nothing, and calls with any other value fail.
        if (producer != null && producer !== value) return false
        if (producer == null) {
            producerOutput = value
            producerAtMs = renderTimeMs
        }
        return true
    }

    fun updated(value: Any, timestamp: Long, now: Long): Boolean {
        // A timestamp equal to the floor captured at the last invalidation is refused, so a frame
        // from before a resize is not counted. For example, a resize at timestamp 500 refuses 500
        // and accepts 501.
        if (closed || texture !== value || width <= 0 || height <= 0 || now < startedAtMs ||
            timestamp <= 0L || timestamp == textureTimestamp || timestamp == timestampFloor
        ) return false
        textureTimestamp = timestamp
        updateCount++
        updatedAtMs = now
        return true
    }

    fun ticket(value: Any): Ticket? {
        // A ticket requires at least one update made at or after the producer's first render.
        if (closed || texture !== value || updateCount <= 0L ||
            producerOutput == null || updatedAtMs < producerAtMs
        ) return null
        // minimumUpdate records the update count at issue time. Any invalidation resets the count
        // to 0, which makes committed reject the ticket.
        return Ticket(epoch, geometryEpoch, updateCount)
    }

    fun committed(value: Any, ticket: Ticket, hwuiCommit: Boolean): Boolean {
        if (closed || texture !== value || epoch != ticket.epoch ||
            geometryEpoch != ticket.geometryEpoch || ticket.minimumUpdate <= 0L ||
            updateCount < ticket.minimumUpdate || producerOutput == null ||
            updatedAtMs < producerAtMs || (commitRequired && !hwuiCommit)
        ) return false
        // Records which geometry was committed. When commitRequired is set, only a commit with
        // hwuiCommit true reaches this point.
        committedEpoch = geometryEpoch
        commitObserved = hwuiCommit
        return true
    }

    fun ready(value: Any?, usable: Boolean, playing: Boolean): Boolean {
        // Repeats the ticket conditions and also requires that the current geometry, not an
        // earlier one, was committed.
        if (closed || !usable || !playing || texture == null || texture !== value ||
            producerOutput == null || updateCount <= 0L || updatedAtMs < producerAtMs ||
            committedEpoch != geometryEpoch || (commitRequired && !commitObserved)
        ) return false
        return true
    }

    fun matchesCurrentTicket(value: Any?, ticket: Ticket): Boolean =
        ready(value, usable = true, playing = true) &&
            ticket.epoch == epoch && ticket.geometryEpoch == geometryEpoch &&
            ticket.minimumUpdate > 0L && updateCount >= ticket.minimumUpdate

    /**
     * Timed from startedAtMs, which each invalidation resets. Started at 1000 and still
     * uncommitted at 13000, the texture is expired.
     */
    fun expired(now: Long): Boolean =
        !closed && texture != null && committedEpoch != geometryEpoch &&
            now - startedAtMs >= COMMIT_TIMEOUT_MS

    /**
     * Leaves closed untouched, so a later available call can bring the frame back.
     */
    fun destroyed(now: Long) {
        epoch++
        texture = null
        producerOutput = null
        producerAtMs = -1L
        width = 0
        height = 0
        invalidateComposition(now)
    }

    fun close(now: Long) {
        destroyed(now)
        closed = true
    }

    private fun invalidateComposition(now: Long) {
        geometryEpoch++
        startedAtMs = now
        updateCount = 0L
        updatedAtMs = -1L
        committedEpoch = -1L
        commitObserved = false
        // Updates must carry a timestamp different from the last one seen before this
        // invalidation.
        timestampFloor = textureTimestamp
    }

    data class Ticket(val epoch: Long, val geometryEpoch: Long, val minimumUpdate: Long)

    companion object {
        const val COMMIT_TIMEOUT_MS = 12_000L
    }
}
