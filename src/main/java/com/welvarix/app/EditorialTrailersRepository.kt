/*
 * Downloads a JSON trailers feed over HTTP, validates it into a Snapshot and writes the accepted
 * text to a cache file that later reads parse again. Each load captures a generation counter that
 * cancel bumps, and it checks that counter, thread interruption and a five-second deadline between
 * steps. A superseded or interrupted load returns null. Other failures return the cached snapshot.
 * A fresh feed with a lower revision than the cache is ignored.
 */
package com.welvarix.app

import android.util.AtomicFile
import com.welvarix.cinemacentral.model.CatalogConnectionCloser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONException
import org.json.JSONObject

/** Fetches the editorial trailers feed and keeps the last validated revision in a local cache file. */
class EditorialTrailersRepository(
    private val cache: File,
    origin: String,
) {
    /**
     * Keeps the raw document text alongside the parsed items so an accepted feed can be written to
     * the cache exactly as received.
     */
    data class Snapshot(
        val revision: Long,
        val items: List<LaunchesTvCatalog.Item>,
        val document: String,
    )

    private val endpoint = origin.trimEnd('/') + "/api/trailers/editorial"
    /**
     * Each cancel increments this, so any load that captured an older value fails its next
     * ensureCurrent check.
     */
    private val generation = AtomicLong()
    /**
     * Holds the connection of the load in flight, so cancel from another thread can close it and
     * unblock its reads.
     */
    private val connection = AtomicReference<HttpURLConnection?>()

    fun cancel() {
        generation.incrementAndGet()
        // The increment comes first, so a load that stores its connection after this swap still
        // fails the check right after that store.
        connection.getAndSet(null)?.let(CatalogConnectionCloser::closeAsync)
    }

    fun cached(): Snapshot? = try {
        // An oversized or unreadable cache, or one that parse rejects, counts as no cache at all.
        if (!cache.isFile || cache.length() > MAX_BYTES) null
        else parse(AtomicFile(cache).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() })
    } catch (_: Exception) { null }

    @Throws(IOException::class)
    fun load(): Snapshot? {
        // Starts by superseding any earlier load, so only the latest call can store to the cache.
        cancel()
        val start = generation.get()
        val prior = cached()
        val deadline = System.nanoTime() + 5_000_000_000L
        val http = URL(endpoint).openConnection() as HttpURLConnection
        return try {
            // The second check catches a cancel that ran between the first check and the store;
            // finally then closes the connection.
            ensureCurrent(start, deadline); connection.set(http); ensureCurrent(start, deadline)
            http.instanceFollowRedirects = false; http.connectTimeout = 1_500; http.readTimeout = 1_800
            http.setRequestProperty("Accept", "application/json")
            http.setRequestProperty("Cache-Control", "no-cache")
            if (http.responseCode != 200) throw IOException("Editorial feed unavailable")
            ensureCurrent(start, deadline)
            // Only the media type before any parameter is compared, so "application/json;
            // charset=utf-8" passes. A length of -1 (unknown) passes here and is bounded in the
            // read loop.
            if (http.contentType.orEmpty().substringBefore(';').trim() != "application/json" ||
                http.contentLength > MAX_BYTES
            ) throw IOException("Invalid editorial response")
            val body = ByteArrayOutputStream(); http.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) { ensureCurrent(start, deadline); val read = input.read(buffer); if (read < 0) break
                    // With the 262144-byte cap, 260000 bytes held plus a read of 8192 gives
                    // 268192, which throws.
                    if (body.size() + read > MAX_BYTES) throw IOException("Editorial feed too large")
                    body.write(buffer, 0, read) }
            }
            ensureCurrent(start, deadline)
            // An unseeded feed gives null and keeps the cached snapshot; a malformed one throws
            // and falls back through the catch.
            val fresh = parse(body.toString("UTF-8")) ?: return prior
            // An equal revision still replaces the cache. With cached revision 7, a fresh revision
            // 6 keeps the cache, and a fresh revision 7 is stored.
            if (prior != null && fresh.revision < prior.revision) return prior
            ensureCurrent(start, deadline)
            store(fresh.document)
            ensureCurrent(start, deadline)
            fresh
        } catch (_: Exception) {
            // A superseded or interrupted load yields nothing; other failures fall back to the cache.
            if (start != generation.get() || Thread.currentThread().isInterrupted) null else prior
        } finally {
            // compareAndSet clears the slot only if it still holds this load's connection, leaving
            // any newer load's connection in place.
            connection.compareAndSet(http, null); CatalogConnectionCloser.closeAsync(http)
        }
    }

    @Throws(InterruptedIOException::class)
    private fun ensureCurrent(expected: Long, deadline: Long) {
        // Throwing InterruptedIOException lets the catch tell cancellation apart by rechecking the
        // generation and the interrupt flag.
        if (expected != generation.get() || Thread.currentThread().isInterrupted || System.nanoTime() >= deadline) {
            throw InterruptedIOException()
        }
    }

    private fun store(document: String) {
        // Any failure to create the directory or write the file is silent; the returned snapshot
        // is still used.
        val parent = cache.parentFile ?: return
        if (!parent.isDirectory && !parent.mkdirs()) return
        val atom = AtomicFile(cache)
        val output = try { atom.startWrite() } catch (_: IOException) { return }
        // finishWrite replaces the file only on success; failWrite leaves the previous cache
        // intact.
        try { output.write(document.toByteArray(Charsets.UTF_8)); atom.finishWrite(output) }
        catch (_: Exception) { atom.failWrite(output) }
    }

    companion object {
        private const val MAX_BYTES = 256 * 1024

        private fun https(value: String): URI? = try {
            val uri = URI(value); val host = uri.host.orEmpty().lowercase(Locale.ROOT)
            // Rejects IP-literal hosts, userinfo, fragments, non-default ports and local-network
            // suffixes, returning null instead of throwing.
            if (value.length <= 2048 && uri.scheme == "https" && uri.rawUserInfo == null &&
                uri.rawFragment == null && uri.port in listOf(-1, 443) && '.' in host && ':' !in host &&
                !host.matches(Regex("[0-9.]+")) && host != "localhost" && listOf(
                    ".local", ".localhost", ".lan", ".internal", ".home.arpa",
                    ".localtest.me", ".lvh.me",
                ).none(host::endsWith) && host !in setOf("localtest.me", "lvh.me", "home.arpa")
            ) uri else null
        } catch (_: Exception) { null }

        @Throws(IOException::class, JSONException::class)
        fun parse(document: String): Snapshot? {
            // require throws IllegalArgumentException, which callers treat like any other parse
            // failure.
            require(document.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
            val root = JSONObject(document)
            require(root.optInt("schemaVersion") == 1)
            if (!root.optBoolean("seeded")) return null
            val revision = root.optLong("revision", -1); require(revision >= 1)
            // More than 100 entries rejects the whole document rather than truncating it.
            val array = root.getJSONArray("items"); require(array.length() <= 100)
            val ids = HashSet<String>(); val videos = HashSet<String>(); val out = ArrayList<LaunchesTvCatalog.Item>()
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i); val id = item.getString("id")
                val title = item.getString("title").trim()
                // A duplicate id fails here because ids.add returns false.
                require(id.matches(Regex("[a-z0-9][a-z0-9_-]{0,79}")) && ids.add(id) &&
                    title.isNotBlank() && title.length <= 240)
                val videoValue = item.getString("videoUrl"); val video = https(videoValue) ?: throw IOException("Invalid editorial video")
                val host = video.host; val path = video.path.orEmpty()
                // Accepts either a query-free nocookie embed with an 11-character video id, or any
                // other host's .mp4 path except the listed YouTube hosts.
                require((host == "www.youtube-nocookie.com" && video.rawQuery == null &&
                    path.matches(Regex("/embed/[A-Za-z0-9_-]{11}"))) ||
                    (path.endsWith(".mp4", true) && host !in setOf("youtube.com", "www.youtube.com", "youtu.be")))
                require(videos.add(videoValue))
                val thumbnailValue = item.getString("thumbnailUrl"); require(https(thumbnailValue) != null)
                // Disabled entries must still pass every check, but they are left out of the
                // items.
                require(item.has("enabled") && item.get("enabled") is Boolean)
                if (item.getBoolean("enabled")) out += LaunchesTvCatalog.Item(
                    key = "editorial-$id", title = title, mediaType = "movie", releaseDate = "", overview = "",
                    genreIds = emptyList(), releaseRank = 0, badge = "", voteAverage = 0.0,
                    portraitUrl = thumbnailValue, backdropUrl = thumbnailValue, trailerUrl = videoValue,
                    trailerSite = "", fromNowPlaying = false,
                )
            }
            return Snapshot(revision, out, document)
        }
    }
}
