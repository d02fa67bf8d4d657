/*
 * Handles a readiness flag for the empty-cinema case. It acts only if the claim is still current,
 * the cinema total is zero and the same paint is still selected.
 */
package com.welvarix.app

internal class CinemaEmptyReadyCallback(
    private val bridge: LaunchesTvActivity.Bridge,
    private val claimed: Long,
    private val activity: LaunchesTvActivity,
    private val paint: Long
) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        if (bridge.current(claimed) && activity.cinemaTotal == 0L && activity.selectedPaint == paint) {
            if (ready) {
                // When ready, proof is called with an empty id for this claim and paint. Otherwise
                // failEntry is called.
                activity.proof("", claimed, paint)
            } else {
                activity.failEntry()
            }
        }
    }
}
