/*
 * Serves as the completion callback for a freshly composed scene frame. It forwards the frame and
 * every captured argument to capturePinnedCentralThemeReturnGuardInstall, marked as not taken from
 * the cache. This lets composed and cached frames share one install path.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref

class CapturePinnedCentralThemeReturnGuardFrameAction(
    private val handoff: TvCentralChildHandoff,
    private val activity: MainActivity,
    private val source: TvCentralThemePosterLoader.Source,
    private val startedAt: Long,
    private val deadline: Runnable,
    private val token: Long,
    private val isCaptureCurrent: () -> Boolean,
    private val delivered: Ref.BooleanRef,
    private val onReady: () -> Unit
) : (TvCentralSceneCache.Frame) -> Unit {
    override fun invoke(frame: TvCentralSceneCache.Frame) {
        capturePinnedCentralThemeReturnGuardInstall(
            handoff,
            activity,
            source,
            startedAt,
            deadline,
            token,
            isCaptureCurrent,
            delivered,
            onReady,
            frame,
            false
        )
    }
}
