/*
 * Shared stateless roster callback that does nothing when invoked.
 */
package com.welvarix.app

object NoOpRosterCallback : () -> Unit { override fun invoke() = Unit }
