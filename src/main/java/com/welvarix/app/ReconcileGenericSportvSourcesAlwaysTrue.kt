/*
 * Supplies a predicate for reconciling generic Sportv sources that always returns true.
 */
package com.welvarix.app

internal object ReconcileGenericSportvSourcesAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
