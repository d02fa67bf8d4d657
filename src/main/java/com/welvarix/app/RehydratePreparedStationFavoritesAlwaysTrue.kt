/*
 * Supplies a predicate for rehydrating prepared station favorites that always returns true.
 */
package com.welvarix.app

internal object RehydratePreparedStationFavoritesAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
