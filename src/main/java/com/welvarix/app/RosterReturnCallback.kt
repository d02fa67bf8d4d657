/*
 * Script-result callback for a roster return that forwards route, lease and timing values with the
 * raw result to MainActivity.onRosterReturnResult.
 */
package com.welvarix.app

import android.webkit.ValueCallback

/**
 * attempt and shownAt are plain Longs, fixed at construction.
 */
class RosterReturnCallback(
    val activity: MainActivity,
    val route: MainActivity.CentralRoute,
    val host: MainActivity,
    val attempt: Long,
    val deadline: Long,
    val lease: MainActivity.RosterReturnLease,
    val shownAt: Long
) : ValueCallback<String> {
    override fun onReceiveValue(raw: String?) = MainActivity.onRosterReturnResult(activity, route, host, attempt, deadline, lease, shownAt, raw)
}
