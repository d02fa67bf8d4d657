/*
 * Reports whether the IPTV and P2P payloads are the very instances captured earlier and the
 * favorites revision is unchanged.
 */
package com.welvarix.app

import com.welvarix.app.NativeLiveActivity.LivePayload

internal class TvSnapshotsCurrentCheck(
    private val iptvSnapshot: LivePayload?,
    private val activity: NativeLiveActivity,
    private val p2pSnapshot: LivePayload?,
    private val favoriteRevision: Long
) : () -> Boolean {
    /**
     * Uses reference equality, so an equal but newly built payload counts as changed.
     */
    override fun invoke(): Boolean =
        iptvSnapshot === activity.iptvPayload &&
            p2pSnapshot === activity.p2pPayload &&
            favoriteRevision == activity.tvLiveFavoritesRevision
}
