/*
 * Supplies a predicate for preparing station bundles that always returns true.
 */
package com.welvarix.app

internal object PrepareStationBundlesAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
