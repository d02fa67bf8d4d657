package com.welvarix.app

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * The scene could not be composed: nothing to install, so the posted deadline decides; this only
 * records the fallback for a capture that is still current.
 */
class CapturePinnedCentralThemeReturnGuardFallbackAction(
    private val token: Long,
    private val activity: MainActivity,
    private val isCaptureCurrent: () -> Boolean,
    private val delivered: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        if (capturePinnedCentralThemeReturnGuardCurrent(token, activity, isCaptureCurrent) && !delivered.element) {
            Log.i("TQCentralNav351", "phase=pinned-guard-compose-fallback token=$token")
        }
    }
}
