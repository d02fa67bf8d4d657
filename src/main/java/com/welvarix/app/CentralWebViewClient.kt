package com.welvarix.app

import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URLConnection
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The central WebView's client. The home page and the theme media live on the official theme
 * origin and are answered here from assets; everything else (the portal) goes to the network.
 * It also feeds MainActivity.centralThemeDocumentGate from the navigation and main-frame
 * callbacks, so only the document served last is trusted.
 */
internal class CentralWebViewClient(private val activity: MainActivity) : WebViewClient() {
    private val suspended = ShouldInterceptRequestSuspendedCheck(activity)
    private val banks = ShouldInterceptRequestBanksAction(activity)
    private val homeReader = ThemedHomePageReader(activity)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.isForMainFrame) activity.centralThemeDocumentGate.navigationRequested(request.url.toString())
        return false
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        // Portal calls and any other origin load normally.
        if (!RemoteThemeDocumentGate.official(url)) return null
        val path = request.url.encodedPath.orEmpty()
        if (request.isForMainFrame) return if (path == HOME_PATH) home(url) else BundledDefaultTheme.notFound()
        // Theme media and banks wait for a resumed host that no module covers.
        if (suspended()) return BundledDefaultTheme.notFound()
        if (path.startsWith(BundledDefaultTheme.PREFIX)) {
            val range = request.requestHeaders.entries.firstOrNull { it.key.equals("Range", true) }?.value
            return BundledDefaultTheme.response(activity.assets, path, range)
        }
        if (path.startsWith(BANKS_PREFIX)) {
            // Figures of the active package, read under the current Banks snapshot of this document.
            val frame = activity.centralBanksRuntime().current() ?: return BundledDefaultTheme.notFound()
            return banks(frame) { figure(path.removePrefix(BANKS_PREFIX)) }
        }
        if (path.startsWith(POSTER_PREFIX)) {
            val poster = activity.natureThemeDownloads.posterBytes(path.removePrefix(POSTER_PREFIX)) ?: return BundledDefaultTheme.notFound()
            return WebResourceResponse("image/*", null, 200, "OK", mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(poster))
        }
        if (path == AUDIO_PATH) {
            // The page's theme audio plays the source the runtime published, while its package is the selected theme.
            val runtime = activity.natureThemeDownloads
            val selected = runtime.store.activeSnapshot()?.theme?.id == activity.centralSceneBase()
            val file = runtime.audioSource?.takeIf { selected && it.isFile } ?: return BundledDefaultTheme.notFound()
            return WebResourceResponse("audio/mp4", null, 200, "OK", mapOf("Cache-Control" to "no-store"), file.inputStream())
        }
        return BundledDefaultTheme.notFound()
    }

    private fun figure(name: String): WebResourceResponse? {
        val file = activity.natureThemeDownloads.figureStore.file(name)?.takeIf { it.isFile } ?: return null
        return WebResourceResponse(
            URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream", null, 200, "OK",
            mapOf("Cache-Control" to "no-store"), file.inputStream(),
        )
    }

    /**
     * Serves the home page patched for this response's document token: the gate's nonce when the
     * gate takes the response, else a fresh one. A page that does not render is never half served.
     */
    private fun home(url: String): WebResourceResponse {
        val gate = activity.centralThemeDocumentGate
        val response = gate.beginResponse(url, true)
        val document = response?.nonce ?: UUID.randomUUID().toString()
        val html = try {
            val page = homeReader(HOME_ASSET).toString().replace(ORIGIN_PLACEHOLDER, portalOrigin())
                .replace(THEME_PLACEHOLDER, TextUtils.htmlEncode(RestoredThemeSelection(activity.centralThemePreferences)()))
                .replace(THEMES_PLACEHOLDER, themes())
            TvCentralLogoutShell.render(page, document)
        } catch (e: Exception) {
            Log.i(TAG, "phase=home-render-failed error=${e.message}")
            gate.mainFrameFailed(url, true)
            return WebResourceResponse(
                "text/plain", "UTF-8", 500, "Internal Server Error",
                mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)),
            )
        }
        synchronized(activity.centralAuthLock) { activity.centralAuthDocument = document }
        if (response != null) gate.completeResponse(response)
        return WebResourceResponse(
            "text/html", "UTF-8", 200, "OK",
            mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(html.toByteArray(Charsets.UTF_8)),
        )
    }

    /**
     * The catalog themes on offer (those the accept filter admitted, visible and not revoked) and whether
     * each is the active package, ready to select. This request runs off the main thread, so a catalog
     * not loaded yet is loaded here. The page adds the bundled default itself.
     */
    private fun themes(): String {
        val runtime = activity.natureThemeDownloads
        val active = runtime.store.activeSnapshot()?.theme?.id
        val catalog = runtime.catalog() ?: return "[]"
        return JSONArray(catalog.themes.filter { it.visible && it.id !in catalog.revoked }.map {
            JSONObject().put("id", it.id).put("name", it.name).put("ready", it.id == active)
        }).toString()
    }

    /** Only scheme, host and port of the setting reach the page, so it cannot break the script literal. */
    private fun portalOrigin(): String {
        val uri = URI(MainActivity.portalOrigin(activity))
        require((uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty())
        return uri.scheme + "://" + uri.host + (if (uri.port == -1) "" else ":" + uri.port)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        activity.centralThemeDocumentGate.pageStarted(url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (view !== activity.web || url != HOME_URL) return
        activity.dismissStartupOverlay()
        // A reloaded home is a new document: the native theme is bound to it once its page proves ready.
        activity.requestCentralThemeStartupReady()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        activity.centralThemeDocumentGate.mainFrameFailed(request.url.toString(), request.isForMainFrame)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        activity.centralThemeDocumentGate.mainFrameFailed(request.url.toString(), request.isForMainFrame)
    }

    companion object {
        private const val TAG = "TQCentralHome"
        internal const val HOME_PATH = "/home"
        internal const val HOME_URL = "https://themes.example/home"
        internal const val HOME_ASSET = "central/home.html"
        internal const val BANKS_PREFIX = "/tq-banks/"
        internal const val AUDIO_PATH = "/tq-theme-audio"
        internal const val POSTER_PREFIX = "/tq-theme-poster/"
        private const val ORIGIN_PLACEHOLDER = "__TQ_PORTAL_ORIGIN__"
        private const val THEME_PLACEHOLDER = "__TQ_THEME__"
        private const val THEMES_PLACEHOLDER = "__TQ_THEMES__"
    }
}
