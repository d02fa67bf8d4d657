package com.welvarix.app

import java.net.URI
import kotlin.text.Regex

/**
 * Identity of a Banks representation: a bare https origin, a path, the manifest's SHA-256 and
 * size, and the contract versions it was built against.
 */
data class BanksRepresentationIdentity(
    val origin: String,
    val path: String,
    val manifestSha256: String,
    val manifestBytes: Long,
    val figureContract: Int,
    val sceneContract: Int,
    val banksContract: Int,
    val presentationContract: Int,
    val etag: String?
) {
    init {
        // A malformed origin throws URISyntaxException here instead of failing a require.
        val uri = URI(origin)
        // Only a bare https origin passes: a trailing slash is rejected because its raw path is
        // "/", while an explicit ":443" is allowed as the default port.
        require(
            uri.scheme == "https" &&
                uri.host != null &&
                uri.rawUserInfo == null &&
                (uri.port == -1 || uri.port == 443) &&
                uri.rawPath.isNullOrEmpty() &&
                uri.rawQuery == null &&
                uri.rawFragment == null
        )
        // Only version 1 of each contract is accepted; presentation may also be 0.
        require(
            figureContract == 1 &&
                sceneContract == 1 &&
                banksContract == 1 &&
                (presentationContract == 0 || presentationContract == 1)
        )
        // Manifest size must be between 1 byte and 2 MiB
        require(manifestBytes in 1L..2_097_152L && manifestSha256.matches(Regex("^[a-f0-9]{64}$")))
    }
}
