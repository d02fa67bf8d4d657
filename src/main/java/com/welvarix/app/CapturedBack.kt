package com.welvarix.app

import android.view.ViewGroup
import android.widget.ImageView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** The page gets this long to take a captured BACK before the ordinary back runs instead. */
private const val CAPTURED_BACK_DEADLINE_MS = 800L

internal fun capturedBackCurrent(request: Int, activity: MainActivity): Boolean =
    request == activity.centralBackRequest && !activity.hostDisposed && !activity.isFinishing && !activity.isDestroyed

/**
 * Runs a BACK deferred until the discover screen was captured: the page goes back (within the
 * sports branch when there is one) under the cover; when the page does not take it, the
 * ordinary back runs once. The cover comes down either way.
 */
internal fun executeCapturedBack(completed: Ref.BooleanRef, originalBackDispatched: Ref.BooleanRef, activity: MainActivity,
    fallback: Runnable, guardAfterCapture: Ref.ObjectRef<ImageView?>, sportsBranch: String?, request: Int,
    discoverCaptureRequested: Ref.BooleanRef) {
    if (completed.element || !capturedBackCurrent(request, activity)) return
    completed.element = true
    val dropGuard = {
        guardAfterCapture.element?.let { (it.parent as? ViewGroup)?.removeView(it) }
        guardAfterCapture.element = null
    }
    val ordinaryBack = {
        if (!originalBackDispatched.element) {
            originalBackDispatched.element = true
            fallback.run()
        }
    }
    if (!discoverCaptureRequested.element || guardAfterCapture.element == null) {
        ordinaryBack()
        dropGuard()
        return
    }
    val answered = Ref.BooleanRef()
    val settle: (Boolean) -> Unit = { taken ->
        if (!answered.element) {
            answered.element = true
            if (!taken) ordinaryBack()
            // The page drew its previous screen under the cover; the cover comes down after that frame.
            activity.mainHandler.post { dropGuard() }
        }
    }
    activity.mainHandler.postDelayed({ settle(false) }, CAPTURED_BACK_DEADLINE_MS)
    try {
        activity.web.evaluateJavascript(
            "(function(b){try{var f=window.tqCentralDiscoverBack;if(typeof f==='function')return f(b)===true;}catch(_){}" +
                "return false;})(${if (sportsBranch == null) "null" else JSONObject.quote(sportsBranch)})"
        ) { raw -> settle(raw == "true") }
    } catch (error: Exception) {
        settle(false)
    }
}
