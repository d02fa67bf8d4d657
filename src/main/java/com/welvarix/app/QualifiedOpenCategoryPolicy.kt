/*
 * Separators and whitespace runs are first squashed to single spaces, and then the whole label
 * must match one pattern; the Ultra HD test reuses that match and adds a 4K-class tag check.
 */
package com.welvarix.app

/** Recognizes group labels naming the open TV category, optionally wrapped in quality tags. */
object QualifiedOpenCategoryPolicy {
    private const val QUALITY =
        "(?:sd|hd|fhd|full\\s*hd|4k|uhd|ultra\\s*hd|720p?|1080p?|2160p?|h\\.?264|avc|h\\.?265|hevc|(?:50|60)\\s*fps)"
    private val separators = Regex("[\\[\\](){}/|:_\\u2013\\u2014-]+")
    private val spaces = Regex("\\s+")
    /**
     * Optional quality tags may lead or trail, an optional tv, canal or de tv style prefix may
     * come next, and the core word is aberto, aberta or a plural; for example, "fhd [tv] aberta
     * 4k" squashes to "fhd tv aberta 4k" and matches.
     */
    private val explicitGroup = Regex(
        "^(?:$QUALITY\\s+)*(?:(?:(?:canal|canais)(?:\\s+de)?\\s+)?(?:tv|televisao)\\s+|(?:canal|canais)\\s+|de\\s+(?:tv|televisao)\\s+)?" +
            "abert[oa]s?(?:\\s+(?:$QUALITY))*$"
    )
    private val ultraHd = Regex("(?:^|\\s)(?:4k|uhd|ultra\\s*hd|2160p?)(?:$|\\s)")

    fun matches(normalizedGroup: String): Boolean {
        // Empty labels and labels over 160 characters are rejected before any regex work.
        if (normalizedGroup.length !in 1..160) return false
        val squashed = normalizedGroup.replace(separators, " ").replace(spaces, " ").trim()
        return explicitGroup.matches(squashed)
    }

    fun hasUltraHdDimension(normalizedGroup: String): Boolean {
        if (!matches(normalizedGroup)) return false
        val squashed = normalizedGroup.replace(separators, " ").replace(spaces, " ").trim()
        return ultraHd.containsMatchIn(squashed)
    }
}
