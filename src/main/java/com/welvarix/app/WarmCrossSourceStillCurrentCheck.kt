package com.welvarix.app

internal class WarmCrossSourceStillCurrentCheck(
    private val loadGeneration: Long,
    private val activity: NativeLiveActivity,
    private val commitToken: Long,
    private val ownerSnapshot389: String,
    private val sourceSnapshot389: String,
) : () -> Boolean {
    override fun invoke(): Boolean = loadGeneration == activity.sourceLoadGeneration &&
        commitToken == activity.acceptedSourceCommitToken &&
        !activity.isFinishing &&
        !activity.isDestroyed &&
        (!activity.tvLiveNavigation389 || (
            ownerSnapshot389 == activity.owner &&
                sourceSnapshot389 == activity.activeSource
        ))
}
