package com.welvarix.app

/**
 * One handoff from central to a child screen. The pinned return guard is accepted only for the
 * key it was started with and only until the handoff ends (the child started).
 */
class TvCentralChildHandoff(
    val generation: Long,
    val token: Long,
    val key: String?
) {
    @Volatile
    var ended = false
        private set

    fun mayInstall(key: String?, current: Boolean): Boolean =
        current && !ended && key != null && key == this.key

    fun end() {
        ended = true
    }
}
