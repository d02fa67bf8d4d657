package com.welvarix.app

/**
 * Action that does nothing, for slots needing a () -> Unit.
 */
internal object RetryColdMotionNoop : () -> Unit {
        override fun invoke() = Unit
    }
