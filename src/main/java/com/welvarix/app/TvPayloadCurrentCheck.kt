/*
 * Both checks must pass; the context check runs only after the worker check passes.
 */
package com.welvarix.app

internal class TvPayloadCurrentCheck(
    private val workerCurrent: () -> Boolean,
    private val contextCurrent: () -> Boolean
) : () -> Boolean {
    override fun invoke(): Boolean = workerCurrent() && contextCurrent()
}
