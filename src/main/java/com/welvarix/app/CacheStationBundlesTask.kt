/*
 * Defers a call that caches the captured station bundle list under its key until invoked.
 */
package com.welvarix.app

import kotlin.Unit

internal class CacheStationBundlesTask(
    private val key: String,
    private val copy: List<NativeLiveActivity.StationBundle>,
) : () -> Unit {
    override fun invoke() {
        NativeLiveActivity.cacheStationBundles(key, copy)
    }
}
