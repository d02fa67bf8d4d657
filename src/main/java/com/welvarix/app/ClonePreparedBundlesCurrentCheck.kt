/*
 * A no-argument check whose answer is always true.
 */
package com.welvarix.app

internal object ClonePreparedBundlesCurrentCheck : () -> Boolean {
    override fun invoke(): Boolean = true
}
