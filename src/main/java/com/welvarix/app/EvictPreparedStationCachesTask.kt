/*
 * Defers eviction of prepared station caches for the captured owner snapshot until invoked.
 */
package com.welvarix.app

import kotlin.Unit

internal class EvictPreparedStationCachesTask(
    private val ownerSnapshot: String,
) : () -> Unit {
    override fun invoke() {
        NativeLiveActivity.evictPreparedStationCaches(ownerSnapshot)
    }
}
