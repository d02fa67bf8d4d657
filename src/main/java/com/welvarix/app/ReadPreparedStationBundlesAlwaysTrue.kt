/*
 * Supplies a predicate for reading prepared station bundles that always returns true.
 */
package com.welvarix.app

internal object ReadPreparedStationBundlesAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
