package com.welvarix.app

import java.net.HttpURLConnection

/** Wire records of a Banks manifest response, read from the HTTP status, URL and contract headers. */
internal object PresentationBanksWire {
    data class ResponseMetadata(val status: Int, val path: String)

    /** Contract versions the host acknowledges for the representation it answered. */
    data class CatalogAcknowledgement(
        val figureContract: Int,
        val figureSceneContract: Int,
        val banksContract: Int,
        val presentationContract: Int,
    )

    fun metadata(connection: HttpURLConnection): ResponseMetadata =
        ResponseMetadata(connection.responseCode, connection.url.path)

    // A missing or unparsable header counts as -1, which no contract check accepts.
    fun acknowledgement(connection: HttpURLConnection): CatalogAcknowledgement {
        fun version(name: String) = connection.getHeaderField(name)?.trim()?.toIntOrNull() ?: -1
        return CatalogAcknowledgement(
            version("X-Figure-Contract"), version("X-Figure-Scene-Contract"),
            version("X-Banks-Contract"), version("X-Presentation-Contract"),
        )
    }
}
