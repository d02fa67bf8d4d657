/*
 * Tells whether work started from a captured snapshot of the live activity's state is still
 * current.
 */
package com.welvarix.app

internal class TvBaseContextCurrentCheck(
    private val preparationEpoch: Long,
    private val activity: NativeLiveActivity,
    private val applyGeneration: Long,
    private val loadGeneration: Long,
    private val commitToken: Long,
    private val requestedSource: String,
    private val ownerSnapshot: String?,
    private val sessionGeneration: Long
) : () -> Boolean {
    /**
     * True only if the activity is not finishing, destroyed or paused and each captured epoch,
     * generation, commit token, source and owner still equals the live value; a missing
     * session_generation preference reads as 0.
     */
    override fun invoke(): Boolean =
        preparationEpoch == activity.tvLivePreparationEpoch && !activity.isFinishing && !activity.isDestroyed && !activity.liveActivityPaused &&
            applyGeneration == activity.sourceApplyGeneration && loadGeneration == activity.sourceLoadGeneration &&
            commitToken == activity.acceptedSourceCommitToken && requestedSource == activity.activeSource &&
            ownerSnapshot == activity.owner && sessionGeneration == activity.authPrefs.getLong("session_generation", 0L)
}
