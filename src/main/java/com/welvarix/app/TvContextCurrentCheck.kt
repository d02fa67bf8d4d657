/*
 * True only when both checks pass; the second is skipped if the first fails.
 */
package com.welvarix.app

internal class TvContextCurrentCheck(
    private val baseContextCurrent: () -> Boolean,
    private val snapshotsCurrent: () -> Boolean
) : () -> Boolean {
    override fun invoke(): Boolean = baseContextCurrent() && snapshotsCurrent()
}
