/*
 * Reports whether a warm cross-source result still matches the activity: same load generation and
 * accepted commit token, and the activity neither finishing nor destroyed. The owner and active
 * source must also match, but only while TV live navigation is on.
 */
package com.welvarix.app

internal class WarmCrossSourceStillCurrentCheck(
    private val loadGeneration: Long,
    private val activity: NativeLiveActivity,
    private val commitToken: Long,
    private val ownerSnapshot: String,
    private val sourceSnapshot: String,
) : () -> Boolean {
    override fun invoke(): Boolean = loadGeneration == activity.sourceLoadGeneration &&
        commitToken == activity.acceptedSourceCommitToken &&
        !activity.isFinishing &&
        !activity.isDestroyed &&
        (!activity.tvLiveNavigation || (
            ownerSnapshot == activity.owner &&
                sourceSnapshot == activity.activeSource
        ))
}
