/*
 * Fetches one page of a launches section from the portal's JSON API and turns it into catalog rows
 * plus a per-key watch flag. page builds the URL, sends the bearer token when one is set, rejects
 * non-200 answers, parses each item through LaunchesTvCatalog.item and hands the connection to
 * CatalogConnectionCloser on every exit path.
 */
package com.welvarix.cinemacentral.catalog

import com.welvarix.app.LaunchesTvCatalog
import com.welvarix.cinemacentral.model.CatalogConnectionCloser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Pages of the portal's launches sections ("launches", "cinema", "recent"); blocking, so call it off the main thread. */
class Launches2026Repository(origin: String, private val token: String) {
    /** One fetched page: rows [offset, offset + rows.size) of [total]. */
    class Page(
        val section: String,
        val offset: Long,
        val total: Long,
        val rows: List<LaunchesTvCatalog.Item>,
        val metadata: Map<String, Item>,
    )

    /** Per-id metadata; a title the account cannot watch fails the watch action. */
    class Item(val id: String, val canWatch: Boolean)

    private val base = origin.trimEnd('/') + "/api/launches/"

    @Throws(IOException::class)
    fun page(section: String, offset: Long, limit: Long): Page {
        val http = URL(base + URLEncoder.encode(section, "UTF-8") + "?offset=$offset&limit=$limit").openConnection() as HttpURLConnection
        try {
            http.connectTimeout = 3_000; http.readTimeout = 5_000
            http.setRequestProperty("Accept", "application/json")
            if (token.isNotEmpty()) http.setRequestProperty("Authorization", "Bearer $token")
            // Reading responseCode sends the request; any status but 200, other 2xx included,
            // throws with the code in the message.
            if (http.responseCode != 200) throw IOException("Launches $section unavailable: ${http.responseCode}")
            val root = JSONObject(http.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            val items = root.getJSONArray("items")
            val rows = ArrayList<LaunchesTvCatalog.Item>(); val metadata = HashMap<String, Item>()
            for (i in 0 until items.length()) {
                val json = items.getJSONObject(i); val row = LaunchesTvCatalog.item(json)
                // Rows keep every item, but metadata is keyed by row.key: a duplicate key keeps
                // the last item's flag, and a missing canWatch reads as false.
                rows += row; metadata[row.key] = Item(row.key, json.optBoolean("canWatch"))
            }
            // The server's offset wins and the requested one is only a fallback; total is
            // required, so its absence throws JSONException.
            return Page(section, root.optLong("offset", offset), root.getLong("total"), rows, metadata)
        } catch (error: org.json.JSONException) {
            // Only IOException leaves page; the JSON error is kept as the cause.
            throw IOException("Invalid launches page", error)
        } finally {
            // Runs after success and after both failures; the disconnect happens on the closer's
            // thread, after the body was read.
            CatalogConnectionCloser.closeAsync(http)
        }
    }
}
