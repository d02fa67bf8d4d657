/*
 * Loads a bundled JSON table of 720p TV h264 renditions keyed by theme id and splices them into a
 * remote theme catalog. `load` reads the asset, and `parse` checks size, schema version, row
 * count, ids, hashes and the variant's exact shape. Any failure in `load` gives an empty table.
 * `augment` appends a row's variant only to a visible, unrevoked theme that lacks a 720 TV
 * variant, has fewer than six variants and has a 2160 TV variant whose asset hash equals the row's
 * master hash.
 */
package com.welvarix.app

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/** Bundled TV compatibility renditions appended to remote catalog themes that lack a 720p TV variant. */
class TvThemeCompatibilityRenditions private constructor(
    private val rows: Map<String, Row>,
) {
    /**
     * The master hash ties the rendition to the one 2160 TV master it may accompany.
     */
    data class Row(val masterSha256: String, val variant: RemoteThemeCatalog.Variant)

    /** Fallbacks are recognised by full variant equality. */
    private val fallbacks = rows.values.map { it.variant }.toSet()
    fun isFallback(variant: RemoteThemeCatalog.Variant): Boolean = variant in fallbacks

    fun augment(catalog: RemoteThemeCatalog.Catalog): RemoteThemeCatalog.Catalog =
        catalog.copy(themes = catalog.themes.map { theme ->
            val row = rows[theme.id]
            // Any one condition leaves the theme unchanged; a theme with five variants, including
            // a matching 2160 master, gains a sixth, while one already at six gains none.
            if (row == null || !theme.visible || theme.id in catalog.revoked ||
                theme.variants.any { it.platform == "tv" && it.tier == 720 } ||
                theme.variants.size >= 6 ||
                theme.variants.none { it.platform == "tv" && it.tier == 2160 && it.asset.sha256 == row.masterSha256 }
            ) return@map theme
            theme.copy(variants = theme.variants + row.variant)
        })

    companion object {
        private const val ASSET = "remote-themes/tv345-compatible-renditions.json"
        fun empty() = TvThemeCompatibilityRenditions(emptyMap())
        fun load(context: Context): TvThemeCompatibilityRenditions = try {
            parse(context.assets.open(ASSET).bufferedReader().use { it.readText() })
        } catch (_: Exception) { empty() }

        @Throws(JSONException::class)
        internal fun parse(text: String): TvThemeCompatibilityRenditions {
            // The cap is 262,144 UTF-8 bytes, checked before JSON parsing. A failed require throws
            // IllegalArgumentException, which `load` catches along with JSON errors.
            require(text.toByteArray().size <= 262_144)
            val root = JSONObject(text)
            require(root.getInt("schemaVersion") == 1)
            val values = root.getJSONArray("rows")
            require(values.length() in 1..128)
            val rows = LinkedHashMap<String, Row>()
            for (i in 0 until values.length()) {
                val row = values.getJSONObject(i)
                val id = row.getString("id")
                val source = row.getString("sourceMasterSha256")
                require(RemoteThemeCatalog.validId(id) && source.matches(Regex("[a-f0-9]{64}")))
                val variant = RemoteThemeCatalog.parseVariant(row.getJSONObject("variant"))
                // Only this exact rendition shape is accepted, so one bad row rejects the whole
                // table.
                require(variant.platform == "tv" && variant.tier == 720 && variant.codec == "h264" &&
                    variant.width == 1280 && variant.height == 720 && variant.fps == 30.0)
                // A duplicate id fails the parse instead of replacing the earlier row.
                require(rows.put(id, Row(source, variant)) == null)
            }
            return TvThemeCompatibilityRenditions(rows)
        }
    }
}
