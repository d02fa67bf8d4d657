/*
 * Reads a Banks manifest body of exactly the declared length, checking cancellation and a nanoTime
 * deadline around every read. It then requires end of stream and a digest match against
 * identity.manifestSha256. For a 304 response it checks the status, path, contract numbers and
 * identity, and returns a copy of the cached body after checking its size and digest again.
 * Failures throw IllegalArgumentException from require, CancellationException when cancelled, or
 * IllegalStateException when no cached body exists.
 */
package com.welvarix.app

import java.io.InputStream
import java.util.concurrent.CancellationException

/** Reads and verifies Banks manifest bodies, including 304 responses answered from a cached body. */
internal object PresentationBanksFetchBoundary {
    fun readWhole(
        input: InputStream,
        identity: BanksRepresentationIdentity,
        expiresAtNanos: Long,
        cancelled: () -> Boolean,
    ): ByteArray {
        val expected = identity.manifestBytes.toInt()
        // A declared length of 0 gives an empty buffer and skips the loop.
        val body = ByteArray(expected)
        var offset = 0
        while (offset < body.size) {
            checkGate(cancelled, expiresAtNanos)
            val n = input.read(body, offset, body.size - offset)
            // A read that returns -1 or 0 before the buffer is full means a short body and fails.
            require(n > 0)
            offset += n
        }
        checkGate(cancelled, expiresAtNanos)
        // Any extra byte means the body is longer than declared.
        require(input.read() == -1)
        checkGate(cancelled, expiresAtNanos)
        require(BanksJson.sha(body) == identity.manifestSha256)
        return body
    }

    private fun checkGate(cancelled: () -> Boolean, expiresAtNanos: Long) {
        if (cancelled()) throw CancellationException()
        // Passes only while nanoTime is still before expiresAtNanos.
        require(System.nanoTime() < expiresAtNanos)
    }

    internal data class VerifiedCachedBody(
        val identity: BanksRepresentationIdentity,
        val body: ByteArray,
    )

    fun bodyFor304(
        requested: BanksRepresentationIdentity,
        response: BanksRepresentationIdentity,
        metadata: PresentationBanksWire.ResponseMetadata,
        acknowledgement: PresentationBanksWire.CatalogAcknowledgement,
        cached: VerifiedCachedBody?,
    ): ByteArray {
        require(metadata.status == 304 && metadata.path == requested.path)
        require(
            acknowledgement.figureContract == 1 &&
                acknowledgement.figureSceneContract == 1 &&
                acknowledgement.banksContract == 1,
        )
        require(acknowledgement.presentationContract == requested.presentationContract)
        /**
         * Conditional revalidation needs a non-null etag, and the response identity must equal the
         * requested one.
         */
        require(requested == response && requested.etag != null)
        /**
         * Returns a copy, so a caller cannot change the cached bytes.
         */
        val body = checkNotNull(cached) { "304 without matching admitted body" }.body.copyOf()
        /**
         * The cached body is accepted only if its own identity, size and digest all match the
         * request.
         */
        require(
            cached.identity == requested &&
                body.size.toLong() == requested.manifestBytes &&
                BanksJson.sha(body) == requested.manifestSha256,
        )
        return body
    }
}
