package com.welvarix.app

import org.json.JSONArray
import org.json.JSONObject

/** Rows of the launches screen and their conversion to and from the portal's and the page's JSON. */
object LaunchesTvCatalog {
    data class Item(
        val key: String,
        val title: String,
        val mediaType: String,
        val releaseDate: String,
        val overview: String,
        val genreIds: List<Int>,
        val releaseRank: Int,
        val badge: String,
        val voteAverage: Double,
        val portraitUrl: String,
        val backdropUrl: String,
        val trailerUrl: String,
        val trailerSite: String,
        val fromNowPlaying: Boolean,
    ) {
        /** The preview player's source. */
        val trailer: String get() = trailerUrl
        /** "series" for TV media (the portal's "tv"), which SeriesActivity opens; everything else plays as a movie. */
        val kind: String get() = if (mediaType == "tv" || mediaType == "series") "series" else "movie"
        /** What the player screens are asked to play. */
        val identity: String get() = key
    }

    /** One portal row; a missing required field throws JSONException, which fails the whole page. */
    internal fun item(json: JSONObject): Item {
        val genres = json.optJSONArray("genreIds") ?: JSONArray()
        return Item(
            key = json.getString("id"), title = json.getString("title"), mediaType = json.optString("mediaType", "movie"),
            releaseDate = json.optString("releaseDate"), overview = json.optString("overview"),
            genreIds = List(genres.length()) { genres.getInt(it) }, releaseRank = json.optInt("releaseRank"),
            badge = json.optString("badge"), voteAverage = json.optDouble("voteAverage", 0.0),
            portraitUrl = json.optString("portraitUrl"), backdropUrl = json.optString("backdropUrl"),
            trailerUrl = json.optString("trailerUrl"), trailerSite = json.optString("trailerSite"),
            fromNowPlaying = json.optBoolean("fromNowPlaying"),
        )
    }

    /** The rows as the page's TQLaunches.render expects them. */
    internal fun pageJson(rows: List<Item>): String = JSONArray().apply {
        rows.forEach { row ->
            put(JSONObject().put("id", row.key).put("title", row.title).put("kind", row.kind).put("date", row.releaseDate)
                .put("badge", row.badge).put("image", row.portraitUrl).put("trailer", row.trailer.isNotBlank()))
        }
    }.toString()
}
