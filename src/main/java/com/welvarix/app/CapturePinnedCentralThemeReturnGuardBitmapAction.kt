/*
 * Receives a captured bitmap for the pinned return guard and installs a scene frame for it. Once
 * the handoff gate passes, it looks up a cached frame whose signature matches the current scene
 * and installs it directly. Otherwise it asks the activity to compose a frame from the bitmap,
 * with the frame action handling the result and the fallback action handling failure. The token,
 * capture-current check and delivered flag are passed along, so every path can judge freshness
 * itself.
 */
package com.welvarix.app

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

class CapturePinnedCentralThemeReturnGuardBitmapAction(
    private val handoff: TvCentralChildHandoff,
    private val activity: MainActivity,
    private val token: Long,
    private val isCaptureCurrent: () -> Boolean,
    private val source: TvCentralThemePosterLoader.Source,
    private val startedAt: Long,
    private val deadline: Runnable,
    private val delivered: Ref.BooleanRef,
    private val onReady: () -> Unit
) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        // The handoff decides from the current key and from whether this token's capture is still
        // current. When it refuses, the bitmap is dropped and nothing is installed.
        if (!handoff.mayInstall(
                capturePinnedCentralThemeReturnGuardCurrentKey(activity),
                capturePinnedCentralThemeReturnGuardCurrent(
                    token,
                    activity,
                    isCaptureCurrent
                )
            )
        ) return
        // Use the current scene only while it still belongs to the current base.
        val scene = activity.centralScene?.takeIf {
            it.base == activity.centralSceneBase()
        }
        val cached = scene?.let { target ->
            activity.centralSceneCache().peek(target.base)?.takeIf {
                it.signature == target.signature
            }
        }
        // The trailing true marks the frame as taken from the cache, and the frame action passes
        // false. With no scene for the current base, neither branch runs.
        if (cached != null) {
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
                cached,
                true
            )
        } else if (scene != null) {
            activity.prepareComposedCentralScene(
                bitmap,
                scene,
                activity.centralSceneCaptureEpoch,
                true,
                CapturePinnedCentralThemeReturnGuardFallbackAction(
                    token,
                    activity,
                    isCaptureCurrent,
                    delivered
                ),
                CapturePinnedCentralThemeReturnGuardFrameAction(
                    handoff,
                    activity,
                    source,
                    startedAt,
                    deadline,
                    token,
                    isCaptureCurrent,
                    delivered,
                    onReady
                )
            )
        }
    }
}
