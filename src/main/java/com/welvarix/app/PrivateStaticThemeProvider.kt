/*
 * Downloads one approved static theme image into a cache directory and returns the cached file
 * only once its size and SHA-256 digest match the approved spec. prepare reuses an existing file
 * if a full re-hash still passes. Otherwise it streams the HTTP body through verifyStream into a
 * .part file, which verifyStream hashes, counts and writes chunk by chunk, and then renames that
 * file into place. A Cancellation shared with the caller lets another thread stop the work by
 * disconnecting the tracked connection and failing the next check. prepare is synchronized, so one
 * provider runs one download at a time.
 */
package com.welvarix.app

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class PrivateStaticThemeProvider(
    private val directory: File,
    private val origin: String = ORIGIN
) : NativeStaticThemeSource {
    /**
     * The flag is atomic and the connection volatile, so a cancel from another thread is seen by
     * the worker's next check.
     */
    class Cancellation {
        @Volatile
        private var connection: HttpURLConnection? = null
        private val cancelled = AtomicBoolean(false)

        @Throws(InterruptedIOException::class)
        fun check() {
            // Interrupting the worker thread also counts as cancellation, even if cancel was never
            // called.
            if (cancelled.get() || Thread.currentThread().isInterrupted) {
                throw InterruptedIOException("Static source cancelled")
            }
        }

        fun cancel() {
            cancelled.set(true)
            // Disconnecting unblocks a read waiting on the network, which then fails and ends the
            // copy loop.
            connection?.disconnect()
        }

        @Throws(InterruptedIOException::class)
        fun track(value: HttpURLConnection) {
            connection = value
            // If cancel ran before any connection was tracked, it had nothing to disconnect, so
            // the new connection is closed here and check throws.
            if (cancelled.get()) value.disconnect()
            check()
        }

        fun untrack() {
            connection = null
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun prepare(spec: NativeStaticThemeSpec, cancellation: Cancellation): File {
        // Only the single built-in spec passes, so the digest used in the file names below always
        // comes from that fixed value.
        require(approved(spec)) { "Private static source not allowed" }
        cancellation.check()
        // mkdirs returns false when the directory already exists, so isDirectory covers that case;
        // if neither holds, check throws IllegalStateException.
        check(directory.mkdirs() || directory.isDirectory)
        val root = directory.canonicalFile
        val destination = File(root, "${spec.sha256}.png")
        val part = File(root, "${spec.sha256}.part")
        // Both canonical paths must sit directly inside the canonical root, or require throws
        // before anything is written.
        require(destination.canonicalFile.parentFile == root)
        require(part.canonicalFile.parentFile == root)
        if (destination.isFile && destination.length() == spec.bytes && verifyFile(destination, spec, cancellation)) {
            return destination
        }
        // A file that is present but failed verification is removed first; if it cannot be
        // deleted, the call fails with IOException.
        if (destination.exists() && !destination.delete()) throw IOException("Static cache unavailable")
        var connection: HttpURLConnection? = null
        try {
            connection = URL(privateUrl(spec, origin)).openConnection() as HttpURLConnection
            cancellation.track(connection)
            // Redirects are not followed, so a 3xx answer fails the HTTP_OK test instead of
            // fetching from another location.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Asking for identity encoding keeps the body uncompressed, so its byte count can
            // equal Content-Length and spec.bytes.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.requestMethod = "GET"
            if (
                connection.responseCode != HttpURLConnection.HTTP_OK ||
                connection.getHeaderField("Content-Type") != "image/png" ||
                connection.getHeaderField("Content-Length")?.toLongOrNull() != spec.bytes
            ) throw IOException("Static source unavailable")
            // The whole download has to finish within 60 seconds.
            val deadline = System.nanoTime() + 60_000_000_000L
            connection.inputStream.use { input ->
                FileOutputStream(part).use { output ->
                    verifyStream(input, spec, cancellation, deadline) { data, count ->
                        output.write(data, 0, count)
                    }
                    // The bytes are forced to storage before the rename, so the published name
                    // never points at unflushed data.
                    output.fd.sync()
                }
            }
            cancellation.check()
            // Only a fully verified part file is renamed, so destination never holds a partial
            // download.
            if (!part.renameTo(destination)) throw IOException("Static cache publish failed")
            cancellation.untrack()
            connection.disconnect()
            if (part.exists()) part.delete()
            return destination
        } catch (error: Throwable) {
            cancellation.untrack()
            connection?.disconnect()
            if (part.exists()) part.delete()
            throw error
        }
    }

    companion object {
        private val PRIVATE = NativeStaticThemeSpec(
            themeId = "inter-beira-rio-animated-r4-20261016",
            sha256 = "b9b9409deac73f3a0f4015c203c24029fcb41ee6f987cba6c1dc4920755016ad",
            bytes = 28_848_890L,
            width = 5_504,
            height = 3_072
        )

        /**
         * Any id other than the built-in theme's gives null.
         */
        fun specFor(id: String): NativeStaticThemeSpec? = PRIVATE.takeIf { it.themeId == id }
        internal fun approved(spec: NativeStaticThemeSpec): Boolean = spec == PRIVATE

        /** The private static theme host; a setting may point the provider at another origin. */
        const val ORIGIN = "http://127.0.0.1:56065"

        internal fun privateUrl(spec: NativeStaticThemeSpec, origin: String = ORIGIN): String {
            require(approved(spec))
            return "$origin/private-tv352/${spec.themeId}/${spec.sha256}/background.png"
        }

        /**
         * InterruptedIOException is a subclass of IOException, so it is caught first and rethrown;
         * other read or verification failures just mean the cached file is not usable.
         */
        internal fun verifyFile(file: File, spec: NativeStaticThemeSpec, cancellation: Cancellation): Boolean = try {
            file.length() == spec.bytes && FileInputStream(file).use {
                verifyStream(it, spec, cancellation)
                true
            }
        } catch (error: InterruptedIOException) {
            throw error
        } catch (_: IOException) { false }

        @Throws(IOException::class)
        internal fun verifyStream(
            input: InputStream,
            spec: NativeStaticThemeSpec,
            cancellation: Cancellation,
            deadline: Long = Long.MAX_VALUE,
            write: ((ByteArray, Int) -> Unit)? = null
        ) {
            // Reads in 64 KiB chunks, hashing each one and handing it to write, and throws
            // IOException on a passed deadline, an oversized stream, a stalled read or a final
            // length or digest mismatch.
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                cancellation.check()
                if (System.nanoTime() > deadline) throw IOException("Static source deadline")
                val count = input.read(buffer)
                cancellation.check()
                // The deadline is checked again after the blocking read, so a read that returns
                // late still stops the loop.
                if (System.nanoTime() > deadline) throw IOException("Static source deadline")
                if (count < 0) break
                // With a non-empty buffer, read blocks until it has at least one byte, so a zero
                // count is treated as a stall instead of being retried.
                if (count == 0) throw IOException("Static source made no progress")
                total += count
                // Stopping as soon as total passes spec.bytes bounds what is written, even if the
                // server sends more than it declared.
                if (total > spec.bytes) throw IOException("Static source size")
                digest.update(buffer, 0, count)
                write?.invoke(buffer, count)
            }
            cancellation.check()
            // Each digest byte becomes two lowercase hex digits, so byte 0x0a gives "0a", and the
            // joined text must equal spec.sha256 exactly.
            if (
                total != spec.bytes ||
                digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } != spec.sha256
            ) throw IOException("Static source identity")
        }
    }
}
