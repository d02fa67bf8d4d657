/*
 * Supplies a predicate for writing prepared station bundles that always returns true.
 */
package com.welvarix.app

internal object WritePreparedStationBundlesAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
