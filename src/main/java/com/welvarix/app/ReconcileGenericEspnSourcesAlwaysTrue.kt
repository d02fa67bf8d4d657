/*
 * Supplies a predicate for reconciling generic Espn sources that always returns true.
 */
package com.welvarix.app

internal object ReconcileGenericEspnSourcesAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
