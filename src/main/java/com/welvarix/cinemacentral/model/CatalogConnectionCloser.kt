package com.welvarix.cinemacentral.model

import java.net.HttpURLConnection
import java.util.concurrent.Executors

/** Closes catalog connections off the caller's thread, since disconnect() can block on a slow socket. */
object CatalogConnectionCloser {
    private val closer = Executors.newSingleThreadExecutor { task -> Thread(task, "TQCatalogCloser").apply { isDaemon = true } }

    /** Never throws; a second call for the same connection is a harmless second disconnect. */
    fun closeAsync(connection: HttpURLConnection) {
        try { closer.execute { runCatching { connection.disconnect() } } } catch (_: Exception) {}
    }
}
