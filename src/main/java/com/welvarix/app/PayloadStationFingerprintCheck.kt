/*
 * Supplies a Boolean check that always returns true.
 */
package com.welvarix.app

internal object PayloadStationFingerprintCheck : () -> Boolean {
    override fun invoke(): Boolean = true
}
