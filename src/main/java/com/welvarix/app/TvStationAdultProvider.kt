package com.welvarix.app

/**
 * Returns the adult index list held by the captured metadata row.
 */
internal class TvStationAdultProvider(
    private val row: NativeLiveActivity.TvStationMetadata,
) : () -> List<Int> {
    override fun invoke(): List<Int> = row.adult
}
