package com.welvarix.app

/** What a central-return reveal rested on, kept for the reveal log. */
object CentralReturnReady {
    data class Evidence(
        val path: String,
        val selected: String,
        val document: String,
        val composedAfterMs: Long
    )
}
