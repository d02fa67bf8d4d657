package com.welvarix.app

import android.os.SystemClock
import android.util.Log
import kotlin.jvm.internal.Ref

/** What a pinned guard would show now: the scene base of the selected theme. */
internal fun capturePinnedCentralThemeReturnGuardCurrentKey(activity: MainActivity): String? =
    if (activity.hostDisposed) null else activity.centralSceneBase()

internal fun capturePinnedCentralThemeReturnGuardCurrent(token: Long, activity: MainActivity, isCaptureCurrent: () -> Boolean): Boolean =
    token == activity.centralPinnedGuardToken && !activity.hostDisposed && isCaptureCurrent()

/** Puts [frame] up as the image shown over central on return, once, while the capture and handoff still want it. */
internal fun capturePinnedCentralThemeReturnGuardInstall(handoff: TvCentralChildHandoff, activity: MainActivity,
    source: TvCentralThemePosterLoader.Source, startedAt: Long, deadline: Runnable, token: Long, isCaptureCurrent: () -> Boolean,
    delivered: Ref.BooleanRef, onReady: () -> Unit, frame: TvCentralSceneCache.Frame, fromCache: Boolean) {
    if (delivered.element) return
    val current = capturePinnedCentralThemeReturnGuardCurrent(token, activity, isCaptureCurrent)
    if (!handoff.mayInstall(capturePinnedCentralThemeReturnGuardCurrentKey(activity), current)) return
    activity.installCentralReturnGuard(frame.bitmap, "pinned-theme")
    delivered.element = true
    activity.mainHandler.removeCallbacks(deadline)
    Log.i(
        "TQCentralNav351",
        "phase=pinned-guard source=$source cache=$fromCache base=${frame.base} elapsed=${SystemClock.uptimeMillis() - startedAt}"
    )
    onReady()
}
