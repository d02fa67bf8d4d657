package com.welvarix.app

/**
 * Returns the standard index list held by the captured metadata row.
 */
internal class TvStationStandardProvider(
    private val row: NativeLiveActivity.TvStationMetadata,
) : () -> List<Int> {
    override fun invoke(): List<Int> = row.standard
}
