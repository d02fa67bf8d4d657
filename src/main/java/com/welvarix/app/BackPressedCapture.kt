/*
 * Wraps the back-capture arguments as a no-argument function that passes them all, unchanged, to
 * executeCapturedBack.
 */
package com.welvarix.app

import android.widget.ImageView
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are shared objects, so any write to them is seen by every other holder of the
 * same Ref.
 */
class BackPressedCapture(private val completed: Ref.BooleanRef, private val originalBackDispatched: Ref.BooleanRef, private val activity: MainActivity, private val fallback: Runnable, private val guardAfterCapture: Ref.ObjectRef<ImageView?>, private val sportsBranch: String?, private val request: Int, private val discoverCaptureRequested: Ref.BooleanRef) : () -> Unit { override fun invoke() = executeCapturedBack(completed, originalBackDispatched, activity, fallback, guardAfterCapture, sportsBranch, request, discoverCaptureRequested) }
