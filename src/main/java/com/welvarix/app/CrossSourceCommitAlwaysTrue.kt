/*
 * Supplies a currency check for cross-source commits that always passes.
 */
package com.welvarix.app

internal object CrossSourceCommitAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
