package com.welvarix.app

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** One indexed page value: kept as JSON, usable when it answers for [index]. */
internal fun receiveIndexedValue(done: Ref.BooleanRef, index: Int, activity: MainActivity, payload: Ref.ObjectRef<JSONObject?>,
    onFinish: Runnable, usable: Ref.BooleanRef, value: String?) {
    if (done.element || activity.hostDisposed) return
    val parsed = MainActivity.parseCentralJson(value)
    payload.element = parsed
    if (parsed != null && parsed.optInt("index", -1) == index) usable.element = true
    done.element = true
    onFinish.run()
}

/** One indexed page result for [owner]; ignored once resolved or timed out. */
internal fun receiveIndexedResult(ready: Ref.BooleanRef, activity: MainActivity, resolved: Ref.BooleanRef, onFinish: Runnable,
    index: Int, timedOut: Ref.BooleanRef, payload: Ref.ObjectRef<JSONObject?>, owner: String, value: String?) {
    if (resolved.element || timedOut.element || activity.hostDisposed) return
    val parsed = MainActivity.parseCentralJson(value)
    payload.element = parsed
    if (parsed != null && parsed.optInt("index", -1) == index && parsed.optString("owner") == owner) ready.element = true
    resolved.element = true
    onFinish.run()
}

/** The posted step for [index] (its timeout): acts only while neither flag is set, sets [timedOut] and stores a timed-out result. */
internal fun runIndexedResult(resolved: Ref.BooleanRef, timedOut: Ref.BooleanRef, activity: MainActivity, index: Int,
    result: Ref.ObjectRef<JSONObject>) {
    if (resolved.element || timedOut.element || activity.hostDisposed) return
    timedOut.element = true
    result.element = JSONObject().put("index", index).put("timedOut", true)
}
