package com.welvarix.app

import android.content.Intent
import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * Starts the route child once, with the result receiver attached and the retained-roster lease
 * (null: not retained) kept for the return.
 */
internal fun launchChild(launched: Ref.BooleanRef, activity: MainActivity, route: MainActivity.CentralRoute?,
    captureDeadline: Ref.ObjectRef<Runnable?>, launch: Intent, receiver: CentralRouteResultReceiver, requestCode: Int?,
    lease: MainActivity.RosterReturnLease?) {
    if (launched.element || route == null || activity.centralRoute !== route || activity.hostDisposed) return
    launched.element = true
    captureDeadline.element?.let { activity.mainHandler.removeCallbacks(it) }
    captureDeadline.element = null
    launch.putExtra(MainActivity.EXTRA_ROUTE_RESULT, receiver)
    activity.centralRouteLease = lease
    Log.i("TQCentralNav351", "phase=route-launch owner=${route.owner} retained=${lease != null}")
    try {
        if (requestCode != null) activity.startActivityForResult(launch, requestCode) else activity.startActivity(launch)
    } catch (error: Exception) {
        // Nothing was started, so no route is open and nothing is retained.
        activity.centralRoute = null
        activity.centralRouteLease = null
        Log.i("TQCentralNav351", "phase=route-launch-failed owner=${route.owner}", error)
    }
}
