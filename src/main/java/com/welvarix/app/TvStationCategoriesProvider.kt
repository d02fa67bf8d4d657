package com.welvarix.app

/**
 * Returns the category set held by the captured metadata row.
 */
internal class TvStationCategoriesProvider(
    private val row: NativeLiveActivity.TvStationMetadata,
) : () -> Set<String> {
    override fun invoke(): Set<String> = row.categories
}
