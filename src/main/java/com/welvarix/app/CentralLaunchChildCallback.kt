package com.welvarix.app

import android.content.Intent
import kotlin.jvm.internal.Ref

/**
 * Holds the launch state from construction and passes it, with a possibly null lease, to
 * launchChild.
 */
class CentralLaunchChildCallback(private val launched: Ref.BooleanRef, private val activity: MainActivity, private val route: MainActivity.CentralRoute?, private val captureDeadline: Ref.ObjectRef<Runnable?>, private val launch: Intent, private val receiver: CentralRouteResultReceiver, private val requestCode: Int?) : (MainActivity.RosterReturnLease?) -> Unit { override fun invoke(lease: MainActivity.RosterReturnLease?) = launchChild(launched, activity, route, captureDeadline, launch, receiver, requestCode, lease) }
