/*
 * Tracks whether the current main-frame document comes from the official HTTPS theme host, and
 * issues a nonce that proves it. navigationRequested records the expected URL, and beginResponse
 * issues a nonce stamped with the current epoch and sequence. completeResponse activates that
 * nonce only if no navigation, newer response or failure came in between. pageStarted,
 * mainFrameFailed and dispose drop trust, after which allowed rejects the old nonce. Every public
 * method is synchronized on the gate.
 */
package com.welvarix.app

import java.net.URI
import java.util.Locale

class RemoteThemeDocumentGate(
    private val newNonce: () -> String = { java.util.UUID.randomUUID().toString() }
) {
    // epoch and sequence snapshot the gate's counters, so completeResponse can tell a stale
    // response from the current one.
    data class Response(
        val url: String,
        val nonce: String,
        internal val epoch: Long,
        internal val sequence: Long
    )

    private var disposed = false
    private var epoch = 0L
    private var sequence = 0L
    private var trusted = false
    private var activeNonce = ""
    private var activeUrl = ""
    private var pendingUrl = ""
    private var requestedUrl = ""

    @Synchronized
    fun navigationRequested(url: String?) {
        if (disposed) return
        // Raising the epoch here means no response begun before this navigation can complete.
        invalidate()
        requestedUrl = key(url)
    }

    @Synchronized
    fun beginResponse(url: String, mainFrame: Boolean): Response? {
        if (disposed || !mainFrame || !official(url) || key(url) != requestedUrl) return null
        // Each new response raises sequence, so if responses 3 and 4 were begun, only 4 can
        // complete.
        sequence += 1L
        activeNonce = ""
        trusted = false
        pendingUrl = key(url)
        // An empty nonce is refused because allowed never accepts one.
        val nonce = newNonce().also { require(it.isNotEmpty()) }
        return Response(pendingUrl, nonce, epoch, sequence)
    }

    @Synchronized
    fun completeResponse(response: Response): Boolean {
        if (
            disposed ||
            response.epoch != epoch ||
            response.sequence != sequence ||
            response.url != requestedUrl
        ) return false
        activeNonce = response.nonce
        activeUrl = response.url
        trusted = true
        return true
    }

    @Synchronized
    fun pageStarted(url: String?) {
        if (disposed) return
        // A page start for the requested URL keeps the state; any other page clears trust and the
        // request.
        if (!official(url) || key(url) != requestedUrl) {
            invalidate()
            requestedUrl = ""
        }
    }

    @Synchronized
    fun allowed(nonce: String): Boolean =
        !disposed && trusted && nonce.isNotEmpty() && nonce == activeNonce

    // Running action under the same lock keeps dispose or invalidation from landing between the
    // check and the action.
    @Synchronized
    fun <T> withAllowed(nonce: String, action: () -> T): T? =
        if (allowed(nonce)) action() else null

    @Synchronized
    fun mainFrameFailed(url: String?, mainFrame: Boolean) {
        if (disposed || !mainFrame || requestedUrl.isEmpty()) return
        val failed = url?.let { key(it) }
        // A failure whose URL keys to empty (not official) or matches none of the tracked keys is
        // ignored; a null URL is treated as the current page and clears trust.
        if (failed != null && (failed.isEmpty() || (failed != activeUrl && failed != pendingUrl && failed != requestedUrl))) {
            return
        }
        invalidate()
        requestedUrl = ""
    }

    private fun invalidate() {
        epoch += 1L
        activeNonce = ""
        activeUrl = ""
        pendingUrl = ""
        trusted = false
    }

    @Synchronized
    fun dispose() {
        disposed = true
        invalidate()
        requestedUrl = ""
    }

    companion object {
        /**
         * This needs https, the fixed host in any letter case, the default port and no user info;
         * unparsable input gives false.
         */
        internal fun official(url: String?): Boolean = try {
            val uri = URI(url.orEmpty())
            uri.scheme == "https" &&
                uri.host.equals("themes.example", ignoreCase = true) &&
                (uri.port == -1 || uri.port == 443) &&
                uri.rawUserInfo == null
        } catch (_: Exception) {
            false
        }

        /**
         * The key lowercases the host, drops the port and fragment and turns an empty path into a
         * slash, so an uppercase host, an explicit 443 or a fragment leave it unchanged;
         * non-official URLs give an empty key.
         */
        private fun key(url: String?): String = try {
            val uri = URI(url.orEmpty())
            if (!official(url)) ""
            else URI(
                "https",
                null,
                uri.host.lowercase(Locale.ROOT),
                -1,
                uri.rawPath.takeUnless { it.isNullOrEmpty() } ?: "/",
                uri.rawQuery,
                null
            ).toASCIIString()
        } catch (_: Exception) {
            ""
        }
    }
}
