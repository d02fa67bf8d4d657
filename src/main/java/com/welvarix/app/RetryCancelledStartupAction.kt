/*
 * Captures token, id and neverRequested so a cancelled startup restore can be retried later, and
 * returns the controller's Boolean result unchanged.
 */
package com.welvarix.app

internal class RetryCancelledStartupAction(
    private val controller: RosterRuntimeController,
    private val token: String,
    private val id: String,
    private val neverRequested: Boolean,
) : () -> Boolean {
        override fun invoke(): Boolean {
            return controller.retryCancelledStartupRestore(
                token,
                id,
                neverRequested,
            )
        }
    }
