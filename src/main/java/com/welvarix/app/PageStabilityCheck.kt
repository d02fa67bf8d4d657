package com.welvarix.app

import kotlin.jvm.internal.Ref

/**
 * pageStable, rendered and lastChangedKey are shared mutable boxes, so every holder of the same Ref
 * sees writes made in checkPageStability.
 */
class PageStabilityCheck(
    val activity: MainActivity,
    val stamp: Long,
    val pageStable: Ref.BooleanRef,
    val rendered: Ref.BooleanRef,
    val bodyKey: String,
    val lastChangedKey: Ref.ObjectRef<String?>,
    val previousKey: String,
    val currentBodyKey: String,
    val deadline: Long
) : Runnable {
    override fun run() = MainActivity.checkPageStability(activity, stamp, pageStable, rendered, bodyKey, lastChangedKey, previousKey, currentBodyKey, deadline)
}
