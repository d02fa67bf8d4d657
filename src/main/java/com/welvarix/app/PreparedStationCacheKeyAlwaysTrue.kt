/*
 * Supplies a predicate for the prepared station cache key that always returns true.
 */
package com.welvarix.app

internal object PreparedStationCacheKeyAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
