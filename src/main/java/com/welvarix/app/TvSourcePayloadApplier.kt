/*
 * Commits a background-prepared TV source result to the activity, but falls back to a plain
 * applySourcePayload when the captured payloads or favorites have changed meanwhile.
 */
package com.welvarix.app

import android.os.SystemClock
import android.util.Log
import com.welvarix.app.NativeLiveActivity.LivePayload
import com.welvarix.app.NativeLiveActivity.TvPreparedResult

internal class TvSourcePayloadApplier(
    private val iptvSnapshot: LivePayload?,
    private val activity: NativeLiveActivity,
    private val p2pSnapshot: LivePayload?,
    private val requestedSource: String,
    private val favoriteRevision: Long,
    private val payload: LivePayload?,
    private val buildHybrid: Boolean,
    private val started: Long
) : (TvPreparedResult) -> Unit {
    override fun invoke(result: TvPreparedResult) {
        // Either payload was replaced, so the prepared result is dropped and the current payload
        // for the requested source is applied; any source other than iptv takes the P2P payload.
        if (iptvSnapshot !== activity.iptvPayload || p2pSnapshot !== activity.p2pPayload) {
            activity.applySourcePayload(if (requestedSource == "iptv") activity.iptvPayload else activity.p2pPayload)
            return
        }
        // Favorites changed after preparation, so the result is dropped and the captured payload
        // goes through the unprepared apply path.
        if (favoriteRevision != activity.tvLiveFavoritesRevision) {
            activity.applySourcePayload(payload)
            return
        }
        // Clear the pending, merge and loading flags before the ready commit.
        activity.pendingTvPayload = null
        activity.tvCrossSourceMergePending = false
        activity.sourceLoading = false
        activity.hybridCatalogApplied = buildHybrid
        // Prepared bundles are kept only for low-end P2P without hybrid merging, and only if the
        // captured payload is still the current P2P one.
        if (!buildHybrid && activity.lowEndExperience && requestedSource == "p2p" && payload === activity.p2pPayload) {
            activity.p2pPreparedStations = result.bundles
        }
        Log.i("TQNativeLive", "prepare389 worker=true cache=${result.cacheHit} stations=${result.bundles.size} metadata=${result.metadata.size} elapsedMs=${SystemClock.elapsedRealtime() - started}")
        // Timed separately so the logs split worker preparation time from UI commit time.
        val uiCommitStartedAt = SystemClock.elapsedRealtime()
        activity.applySourcePayloadReady(payload, result.bundles, result.metadata)
        Log.i("TQNativeLive", "prepare389 uiCommitMs=${SystemClock.elapsedRealtime() - uiCommitStartedAt}")
    }
}
