/*
 * Returns false if the request is stale or completed is set; otherwise returns the activity's
 * canCaptureCentralDiscoverBack answer.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref

class BackCaptureEligibility(private val completed: Ref.BooleanRef, private val activity: MainActivity, private val request: Int) : () -> Boolean { override fun invoke(): Boolean { if (!capturedBackCurrent(request, activity) || completed.element) return false; return activity.canCaptureCentralDiscoverBack() } }
