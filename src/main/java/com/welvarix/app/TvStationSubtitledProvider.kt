package com.welvarix.app

/**
 * Returns the subtitled index list held by the captured metadata row.
 */
internal class TvStationSubtitledProvider(
    private val row: NativeLiveActivity.TvStationMetadata,
) : () -> List<Int> {
    override fun invoke(): List<Int> = row.subtitled
}
