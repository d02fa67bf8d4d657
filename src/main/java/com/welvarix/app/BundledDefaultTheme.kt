/*
 * Serves the bundled default theme's poster, thumbnail and videos from app assets to a WebView,
 * and builds the JSON descriptor that tells the page which of those URLs to use. descriptor picks
 * a video either by tier, from the preference and decoder support, or as the native HEVC file, and
 * names it under PREFIX. response later maps such a request path back to an allowed asset,
 * measures its length, applies any Range header through TvCentralThemeMedia and answers 200, 206,
 * 416 or 404. Two WeakHashMaps keyed by AssetManager, each locked on itself, cache asset lengths
 * and whether the native file is present; nativeAssetAvailable also fills the length cache.
 */
package com.welvarix.app

import android.content.res.AssetManager
import android.media.MediaCodecList
import android.webkit.WebResourceResponse

import com.welvarix.cinemacentral.ui.TvTransitionLoadingBadge

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.WeakHashMap

import org.json.JSONObject

internal object BundledDefaultTheme {
    /**
     * Request paths must equal PREFIX plus one allowed filename exactly, and descriptor builds its
     * poster, thumb and video URLs from this same prefix.
     */
    const val PREFIX = "/tq-bundled-default/avatar/"
    const val POSTER_ASSET = "bundled-default/avatar/image.webp"
    private const val ASSET_PREFIX = "bundled-default/avatar/"
    const val NATIVE_FILENAME = "background-hevc-4k.mp4"
    const val NATIVE_ASSET_PATH = ASSET_PREFIX + NATIVE_FILENAME
    const val NATIVE_SHA256 =
        "cffae9d18beb71813a4445e9298fa0b748a6ca1ea24e1ca4bb21127a7683c567"
    const val NATIVE_KEY =
        "original:cffae9d18beb71813a4445e9298fa0b748a6ca1ea24e1ca4bb21127a7683c567:b6bef58c70eb4aed463075da98454873588924e378df8e8a7c408a7ca5817523"
    const val NATIVE_BYTES = 10_481_122L
    private const val POSTER_SHA256 =
        "b6bef58c70eb4aed463075da98454873588924e378df8e8a7c408a7ca5817523"
    /**
     * Allowlist of servable names; anything else under PREFIX, including subpaths, maps to null
     * and then 404.
     */
    private val filenames = setOf(
        "background-4k.mp4", "background.mp4", "background-720.mp4",
        "image.webp", "thumbnail.webp", NATIVE_FILENAME,
    )
    /**
     * Caches asset path to byte length per AssetManager, so repeated range requests skip reopening
     * the file; weak keys let an AssetManager be collected along with its entries.
     */
    private val lengths = WeakHashMap<AssetManager, MutableMap<String, Long>>()
    /**
     * Stores false as well as true, so a missing or wrong-size native file is probed only once per
     * AssetManager.
     */
    private val nativeAvailability = WeakHashMap<AssetManager, Boolean>()
    /**
     * Insertion order is kept, so the palette object in the descriptor lists its keys in this
     * order.
     */
    private val palette = linkedMapOf(
        "primary" to "#46CEF0",
        "secondary" to "#153244",
        "text" to "#F2FCFF",
        "ink" to "#08151F",
        "focus" to "#BA94F8",
        "border" to "#397082",
    )

    fun loadingStyle(): TvTransitionLoadingBadge.Style =
        TvTransitionLoadingBadge.Style.fromTheme(
            palette["primary"],
            palette["focus"],
            "rounded",
        )

    internal fun filename(encodedPath: String): String? =
        filenames.firstOrNull { encodedPath == PREFIX + it }

    /**
     * Returns the highest tier the preference reaches that supports accepts; preferredTier 1440
     * with 1080 supported skips the 2160 branch and yields 1080. preferHardware4k tries 2160
     * whatever the preference, and 0 means no video.
     */
    internal fun selectTier(
        preferredTier: Int,
        preferHardware4k: Boolean = false,
        supports: (Int) -> Boolean,
    ): Int = when {
        (preferHardware4k || preferredTier >= 2160) && supports(2160) -> 2160
        // A 2160 preference falls through to here when supports(2160) is false, so a 4k request on
        // a decoder that only handles 1080 gets 1080.
        preferredTier >= 1080 && supports(1080) -> 1080
        preferredTier >= 720 && supports(720) -> 720
        else -> 0
    }

    /**
     * Only exactly 64 lowercase hex characters pass; uppercase digits would fail.
     */
    private fun nativePinReady(): Boolean =
        Regex("[a-f0-9]{64}").matches(NATIVE_SHA256)

    fun nativeVariant(): RemoteThemeCatalog.Variant {
        // Throws IllegalStateException when the pin check fails, whereas nativeAssetAvailable
        // returns false instead.
        check(nativePinReady()) { "Bundled native Avatar pin is not installed" }
        return RemoteThemeCatalog.Variant(
            group = "tv", height = 2160, codec = "hevc", width = 3840,
            actualHeight = 2160, fps = 24.1,
            asset = RemoteThemeCatalog.Asset(
                path = NATIVE_ASSET_PATH,
                bytes = NATIVE_BYTES,
                sha256 = NATIVE_SHA256,
            ),
        )
    }

    fun nativeAssetAvailable(assets: AssetManager): Boolean {
        if (!nativePinReady()) return false
        synchronized(nativeAvailability) {
            nativeAvailability[assets]?.let { return it }
            val available = try {
                // openFd only succeeds for assets stored uncompressed, so any exception, including
                // a compressed or absent file, counts as unavailable.
                assets.openFd(NATIVE_ASSET_PATH).use { nativeAssetLengthMatches(it.length) }
            } catch (_: Exception) {
                false
            }
            nativeAvailability[assets] = available
            if (available) {
                synchronized(lengths) {
                    // Lets assetLength serve the native file without reopening it. Locks nest as
                    // nativeAvailability then lengths, and assetLength only ever takes lengths.
                    lengths.getOrPut(assets) { mutableMapOf() }[NATIVE_ASSET_PATH] = NATIVE_BYTES
                }
            }
            return available
        }
    }

    fun descriptor(
        preferredTier: Int,
        preferHardware4k: Boolean = false,
        preferHardwareHevc4k: Boolean = false,
        supports: (Int) -> Boolean = ::decoderSupports,
    ): String {
        // The HEVC path ignores preferredTier and supports, and does not call
        // nativeAssetAvailable, so response can still answer 404 for the URL it names.
        val nativeHevc = preferHardwareHevc4k && nativePinReady()
        val tier = if (nativeHevc) 2160 else selectTier(
            preferredTier, preferHardware4k, supports,
        )
        // Tier 0 leaves file null, so video and videoCodec become JSON null and the page only has
        // the poster.
        val file = when {
            nativeHevc -> NATIVE_FILENAME
            tier == 720 -> "background-720.mp4"
            tier == 1080 -> "background.mp4"
            tier == 2160 -> "background-4k.mp4"
            else -> null
        }
        // Each tier gets its own fixed assetKey, and tier 0 uses the poster hash, so every choice
        // of file produces a different key.
        return JSONObject()
            .put("id", "original").put("name", "Avatar (padrão)")
            .put("group", "original").put("bundled", true)
            .put("download", false).put("remote", false)
            .put("sound", false).put("hasAudio", false)
            .put("titleStyle", "rounded")
            .put("palette", JSONObject().apply { palette.forEach { put(it.key, it.value) } })
            .put("poster", PREFIX + "image.webp")
            .put("thumb", PREFIX + "thumbnail.webp")
            .put("videoTier", tier)
            .put("videoCodec", when {
                // The native file is labelled hevc and every tiered mp4 h264.
                nativeHevc -> "hevc"; file != null -> "h264"; else -> JSONObject.NULL
            })
            .put("video", file?.let { PREFIX + it } ?: JSONObject.NULL)
            .put(
                "assetKey",
                if (nativeHevc) NATIVE_KEY
                else "bundled-avatar:${
                    when (tier) {
                        2160 -> "cb773dd643e0d93517455edc707e1bd6e91c97999febf86715a844680cdd79fd"
                        1080 -> "4dc718bd21990409f18728c4473ffc77798cdb675a5be67340798d43ade3f909"
                        720 -> "9b39ff495f2084e765c7d6330760dbac81044b465995e504e95a9c57ce2dddb3"
                        else -> POSTER_SHA256
                    }
                }",
            )
            .apply { if (nativeHevc) put("adaptiveVideo", true) }
            .toString()
    }

    /**
     * Default supports for descriptor; any tier other than 2160 or 1080 is checked at 1280x720.
     */
    private fun decoderSupports(tier: Int): Boolean {
        // Frame size for each tier, checked against AVC decoders at 24.1 fps.
        val width = when (tier) { 2160 -> 3840; 1080 -> 1920; else -> 1280 }
        val height = when (tier) { 2160 -> 2160; 1080 -> 1080; else -> 720 }
        return try {
            // Any failure while listing codecs yields false, so selectTier drops to a lower tier
            // or to 0.
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec ->
                if (codec.isEncoder || codec.supportedTypes.none {
                        it.equals("video/avc", true)
                    }) return@any false
                codec.getCapabilitiesForType("video/avc")
                    .videoCapabilities?.areSizeAndRateSupported(width, height, 24.1) == true
            }
        } catch (_: Exception) { false }
    }

    fun response(assets: AssetManager, encodedPath: String, range: String?): WebResourceResponse {
        val filename = filename(encodedPath) ?: return notFound()
        // The native file is served only after its size check has passed.
        if (filename == NATIVE_FILENAME && !nativeAssetAvailable(assets)) return notFound()
        val assetPath = ASSET_PREFIX + filename
        val header: String?; val selection: TvCentralThemeMedia.RangeSelection
        val length: Long; val headers: Map<String, String>
        try {
            length = assetLength(assets, assetPath)
            // Range is honoured only for mp4; a webp request ignores the header and always gets a
            // full 200.
            header = if (filename.endsWith(".mp4")) range else null
            selection = TvCentralThemeMedia.parseRange(header, length)
            headers = TvCentralThemeMedia.rangeHeaders(selection, length)
            // An unsatisfiable range gets 416 with an empty body, using the headers rangeHeaders
            // built for this length.
            if (selection == TvCentralThemeMedia.RangeSelection.Invalid) {
                return WebResourceResponse("text/plain", "UTF-8", 416, "Range Not Satisfiable", headers, ByteArrayInputStream(ByteArray(0)))
            }
            // Random access lets webViewBody skip to the start of a partial range.
            val stream = assets.open(assetPath, AssetManager.ACCESS_RANDOM)
            try {
                val partial = selection is TvCentralThemeMedia.RangeSelection.Partial
                val mime = if (filename.endsWith(".mp4")) "video/mp4" else "image/webp"
                return WebResourceResponse(mime, null, if (partial) 206 else 200, if (partial) "Partial Content" else "OK", headers, TvCentralThemeMedia.webViewBody(stream, selection, length))
            } catch (e: Throwable) {
                // The stream is only handed over on success; close it on any failure.
                try { stream.close() } catch (_: IOException) {}
                // After closing, an IOException reaches the outer catch and becomes 404; any other
                // error propagates to the caller.
                throw e
            }
        } catch (_: IOException) { return notFound() }
    }

    private fun assetLength(assets: AssetManager, assetPath: String): Long {
        synchronized(lengths) { lengths[assets]?.get(assetPath)?.let { return it } }
        val length = try {
            assets.openFd(assetPath).use { it.length }
        } catch (_: IOException) {
            // openFd fails on compressed assets, so the length is found by reading the whole
            // stream and counting its bytes.
            assets.open(assetPath, AssetManager.ACCESS_STREAMING).use { TvCentralThemeMedia.countLength(it) }
        }
        // An empty file is treated as missing; response turns this IOException into 404, and
        // nothing is cached.
        if (length <= 0) throw IOException("Missing bundled default asset")
        synchronized(lengths) {
            lengths.getOrPut(assets) { mutableMapOf() }[assetPath] = length
        }
        return length
    }

    /**
     * The empty 404 carries no-store, so the WebView does not cache the miss.
     */
    fun notFound(): WebResourceResponse = WebResourceResponse(
        "text/plain", "UTF-8", 404, "Not Found",
        mapOf("Content-Length" to "0", "Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"),
        ByteArrayInputStream(ByteArray(0)),
    )

    internal fun nativeAssetLengthMatches(length: Long): Boolean =
        length == NATIVE_BYTES
}
