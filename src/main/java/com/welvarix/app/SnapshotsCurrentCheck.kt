/*
 * Tells whether a merge's captured IPTV and P2P payloads are still the activity's current objects,
 * compared by identity, and the favorites revision is unchanged.
 */
package com.welvarix.app

import com.welvarix.app.NativeLiveActivity.LivePayload

internal class SnapshotsCurrentCheck(
    private val iptvSnapshot: LivePayload,
    private val activity: NativeLiveActivity,
    private val p2pSnapshot: LivePayload,
    private val favoriteRevision: Long,
) : () -> Boolean {
    override fun invoke(): Boolean =
            iptvSnapshot === activity.iptvPayload &&
                p2pSnapshot === activity.p2pPayload &&
                favoriteRevision == activity.tvLiveFavoritesRevision
}
