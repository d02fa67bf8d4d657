/*
 * Turns theme catalog JSON into immutable Theme, Variant and Asset values, and turns a Theme back
 * into JSON. parse filters the raw theme objects through the caller's accept, builds each one with
 * parseTheme, which hands variants and assets to parseVariant and parseAsset, then checks ids are
 * unique, sorts, and passes the result to the TV augmentation. Bad input stops the whole catalog:
 * missing keys raise JSONException and failed checks raise IllegalArgumentException from require.
 * themeJson writes the same keys parseTheme reads, so a committed package reads back as an equal
 * Theme.
 */
package com.welvarix.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The remote theme catalog (`{"themes":[...],"revoked":[...]}`), ordered by order then id and augmented for TV. */
class RemoteThemeCatalog private constructor() {
    /**
     * Revoked themes stay in themes; callers must check both lists. Repeated revoked ids collapse
     * into one set entry.
     */
    data class Catalog(val themes: List<Theme>, val revoked: Set<String>)

    /** The appearance figures map a figure name to the verified file that draws it. */
    data class Appearance(val figures: Map<String, Asset>?)

    /**
     * A missing or JSON-null order gives null, and a missing name falls back to the id.
     */
    data class Theme(
        val id: String,
        val order: Int?,
        val visible: Boolean,
        val variants: List<Variant>,
        val appearance: Appearance? = null,
        val banks: BanksRepresentationIdentity? = null,
        val name: String = id,
    )

    /** Equality covers every field: bundled fallbacks are recognised by it. */
    data class Variant(
        val group: String,
        val height: Int,
        val codec: String,
        val width: Int,
        val actualHeight: Int,
        val fps: Double,
        val asset: Asset,
        val isHostedStream: Boolean = false,
    ) {
        val platform: String get() = group
        /** The nominal tier; actualHeight keeps the real pixel height. */
        val tier: Int get() = height
    }

    /**
     * The path, size and hash rules are enforced only by parseAsset; building an Asset directly
     * skips them.
     */
    data class Asset(val path: String, val bytes: Long, val sha256: String)

    companion object {
        /**
         * Allows 1 to 96 characters of lowercase letters, digits and hyphens, with no hyphen at
         * either end. For example, "a" and "a-b" pass, but "a-" and "-a" fail.
         */
        private val ID = Regex("^[a-z0-9](?:[a-z0-9-]{0,94}[a-z0-9])?$")
        /**
         * Exactly 64 lowercase hex digits, so an uppercase digest is refused.
         */
        private val SHA = Regex("^[a-f0-9]{64}$")

        fun validId(id: String): Boolean = ID.matches(id)

        /** Reads a catalog, orders it and runs it through the TV compatibility renditions. */
        @Throws(JSONException::class)
        internal fun parse(text: String, renditions: TvThemeCompatibilityRenditions, accept: (JSONObject) -> Boolean = { true }): Catalog {
            val root = JSONObject(text)
            val list = root.getJSONArray("themes")
            // A theme the host's filter refuses is left out before it is parsed.
            val themes = (0 until list.length()).map { list.getJSONObject(it) }.filter(accept).map(::parseTheme)
            // A catalog without "revoked" gets an empty set.
            val revokedJson = root.optJSONArray("revoked") ?: JSONArray()
            val revoked = (0 until revokedJson.length()).map { revokedJson.getString(it) }.toSet()
            // Duplicate ids would make download and selection ambiguous, so the catalog fails.
            require(themes.map { it.id }.toSet().size == themes.size)
            // The duplicate check above counts only themes that accept kept, so a duplicate among
            // refused themes does not fail the catalog.
            val ordered = Catalog(themes.sortedWith(ThemeOrderThenIdComparator(ThemeOrderComparator())), revoked)
            return TvThemeAugmentFunction(renditions).invoke(ordered)
        }

        @Throws(JSONException::class)
        internal fun parseTheme(json: JSONObject): Theme {
            val id = json.getString("id")
            // A bad id throws IllegalArgumentException, which the @Throws list does not name.
            require(validId(id))
            val variants = json.getJSONArray("variants")
            // An appearance object without figures becomes Appearance(null), which differs from
            // having no appearance at all.
            val figures = json.optJSONObject("appearance")?.optJSONObject("figures")
            return Theme(
                id = id,
                order = if (json.isNull("order")) null else json.getInt("order"),
                name = json.optString("name", id),
                visible = json.optBoolean("visible", true),
                variants = (0 until variants.length()).map { parseVariant(variants.getJSONObject(it)) },
                appearance = json.optJSONObject("appearance")?.let { _ ->
                    Appearance(figures?.let { f -> f.keys().asSequence().associateWith { parseAsset(f.getJSONObject(it)) } })
                },
                banks = json.optJSONObject("banks")?.let { b ->
                    BanksRepresentationIdentity(
                        b.getString("origin"), b.getString("path"), b.getString("sha256"), b.getLong("bytes"),
                        b.getInt("figureContract"), b.getInt("sceneContract"), b.getInt("banksContract"),
                        b.getInt("presentationContract"), if (b.isNull("etag")) null else b.getString("etag"),
                    )
                },
            )
        }

        /**
         * A variant with no "hostedStream" key is treated as a downloaded file rather than a
         * hosted stream.
         */
        @Throws(JSONException::class)
        fun parseVariant(json: JSONObject): Variant {
            val variant = Variant(
                group = json.getString("group"),
                height = json.getInt("height"),
                codec = json.getString("codec"),
                width = json.getInt("width"),
                actualHeight = json.getInt("actualHeight"),
                fps = json.getDouble("fps"),
                asset = parseAsset(json.getJSONObject("asset")),
                isHostedStream = json.optBoolean("hostedStream", false),
            )
            require(variant.group.isNotBlank() && variant.codec.isNotBlank())
            require(variant.width > 0 && variant.height > 0 && variant.actualHeight > 0)
            // NaN and infinite frame rates are refused, as are zero and negative ones.
            require(variant.fps.isFinite() && variant.fps > 0.0)
            return variant
        }

        @Throws(JSONException::class)
        private fun parseAsset(json: JSONObject): Asset {
            val asset = Asset(json.getString("path"), json.getLong("bytes"), json.getString("sha256"))
            // Paths are relative to the theme host; a traversal segment could escape it.
            require(asset.path.startsWith("/") && ".." !in asset.path.split('/'))
            // A zero-byte asset is refused, so every fetched asset has content to hash.
            require(asset.bytes > 0L && SHA.matches(asset.sha256))
            return asset
        }

        /** The wire form of [theme], so a committed package can be read back by [parseTheme]. */
        internal fun themeJson(theme: Theme): JSONObject {
            fun asset(a: Asset) = JSONObject().put("path", a.path).put("bytes", a.bytes).put("sha256", a.sha256)
            // A null order is written as JSON null, which parseTheme's isNull check turns back
            // into null.
            return JSONObject().put("id", theme.id).put("name", theme.name).put("order", theme.order ?: JSONObject.NULL)
                .put("visible", theme.visible)
                .put("variants", JSONArray(theme.variants.map { v ->
                    JSONObject().put("group", v.group).put("height", v.height).put("codec", v.codec)
                        .put("width", v.width).put("actualHeight", v.actualHeight).put("fps", v.fps)
                        .put("asset", asset(v.asset)).put("hostedStream", v.isHostedStream)
                }))
                .apply {
                    // Null figures write an empty appearance object, which reads back as
                    // Appearance(null).
                    theme.appearance?.let { a ->
                        put("appearance", JSONObject().apply {
                            a.figures?.let { f -> put("figures", JSONObject().apply { f.forEach { put(it.key, asset(it.value)) } }) }
                        })
                    }
                    // The manifest hash and size go under "sha256" and "bytes", the keys
                    // parseTheme reads for manifestSha256 and manifestBytes. A null etag is
                    // written as JSON null.
                    theme.banks?.let { b ->
                        put("banks", JSONObject().put("origin", b.origin).put("path", b.path).put("sha256", b.manifestSha256)
                            .put("bytes", b.manifestBytes).put("figureContract", b.figureContract)
                            .put("sceneContract", b.sceneContract).put("banksContract", b.banksContract)
                            .put("presentationContract", b.presentationContract).put("etag", b.etag ?: JSONObject.NULL))
                    }
                }
        }
    }
}
