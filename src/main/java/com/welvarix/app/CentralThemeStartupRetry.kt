/*
 * Restarts central theme startup from a clean state and re-arms its deadline, poll and readiness
 * request.
 */
package com.welvarix.app

import android.os.SystemClock

internal class CentralThemeStartupRetry(
    private val host: MainActivity,
) : () -> Unit {
        override fun invoke() {
            host.cancelCentralThemeStartupRecovery(remove = true)
            // Bumping the generation makes earlier captured checks, such as
            // RetryColdMotionCurrent, return false.
            host.centralThemeStartupGeneration += 1
            host.centralThemeStartupProbePending = false
            host.showCentralThemeLoading("startup-retry")
            host.startupStartedAt = SystemClock.uptimeMillis()
            host.armCentralThemeStartupDeadline()
            host.ensureCentralThemeStartupPoll()
            host.requestCentralThemeStartupReady()
        }
    }
