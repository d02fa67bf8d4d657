/*
 * Collects the category keys a station belongs to by walking each member source, or the station
 * itself when the list is null or empty. The LinkedHashSet keeps first-insertion order and
 * collapses duplicates across sources.
 */
package com.welvarix.app

internal class StationCategoryKeysProvider(
    private val sourceList: List<NativeLiveActivity.Channel>?,
    private val station: NativeLiveActivity.Channel,
    private val activity: NativeLiveActivity,
) : () -> Set<String> {
    override fun invoke(): Set<String> {
        val members = sourceList.orEmpty().ifEmpty { listOf(station) }
        return LinkedHashSet<String>().apply {
            members.forEach { source ->
                if (!NativeLiveActivity.channelsSourcePolicy.allowsOrigin(source.sourceOrigin)) {
                    return@forEach
                }
                // An adult source adds only the protected key and never its own group key.
                if (activity.isAdultChannel(source)) {
                    add("adultos-protegido")
                    return@forEach
                }
                val key = activity.categoryIdentity(source.group)
                val realityShow = activity.isRealityShowSource(source)
                if (realityShow) add("reality-show")
                // A reality-show source keeps its group key unless that key is filmes-series,
                // variedades or outros; for example, variedades is dropped but esportes stays.
                if (
                    key.isNotBlank() &&
                    (
                        !realityShow ||
                            key !in setOf("filmes-series", "variedades", "outros")
                        )
                ) {
                    add(key)
                }
                // An abertos source whose normalized group label carries an ultra-HD dimension
                // also gets the 4k key.
                if (
                    key == "abertos" &&
                    QualifiedOpenCategoryPolicy.hasUltraHdDimension(
                        activity.normalizeChannelText(activity.categoryLabel(source.group)),
                    )
                ) {
                    add("4k-uhd")
                }
                if (activity.isIptvSubtitledSource(source)) {
                    add("legendados")
                }
            }
        }
    }
}
