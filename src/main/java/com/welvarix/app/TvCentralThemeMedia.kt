package com.welvarix.app

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/** HTTP byte ranges for theme media handed to a WebView through WebResourceResponse. */
internal object TvCentralThemeMedia {
    sealed class RangeSelection {
        /** No usable Range header: the whole body, answered 200. */
        object Full : RangeSelection()
        /** An unsatisfiable range, answered 416. */
        object Invalid : RangeSelection()
        /** Inclusive byte range, answered 206. */
        data class Partial(val start: Long, val end: Long) : RangeSelection() {
            val count: Long get() = end - start + 1
        }
    }

    private val single = Regex("""^bytes=(\d*)-(\d*)$""")

    /** One `bytes=` range is honoured; malformed or multi-range headers are ignored (whole body), as HTTP allows. */
    fun parseRange(header: String?, length: Long): RangeSelection {
        val match = header?.trim()?.let { single.matchEntire(it) } ?: return RangeSelection.Full
        val (first, last) = match.destructured
        if (first.isEmpty() && last.isEmpty()) return RangeSelection.Full
        val from = first.toLongOrNull(); val to = last.toLongOrNull()
        if ((first.isNotEmpty() && from == null) || (last.isNotEmpty() && to == null)) return RangeSelection.Full
        if (from == null) {
            // A suffix range asks for the last N bytes; zero of them cannot be satisfied.
            if (to!! <= 0L || length <= 0L) return RangeSelection.Invalid
            return RangeSelection.Partial(maxOf(0L, length - to), length - 1)
        }
        if (to != null && to < from) return RangeSelection.Full
        if (from >= length) return RangeSelection.Invalid
        return RangeSelection.Partial(from, minOf(to ?: (length - 1), length - 1))
    }

    fun rangeHeaders(selection: RangeSelection, length: Long): Map<String, String> = when (selection) {
        is RangeSelection.Partial -> mapOf(
            "Accept-Ranges" to "bytes",
            "Content-Length" to selection.count.toString(),
            "Content-Range" to "bytes ${selection.start}-${selection.end}/$length",
        )
        RangeSelection.Invalid -> mapOf(
            "Accept-Ranges" to "bytes", "Content-Length" to "0", "Content-Range" to "bytes */$length",
        )
        RangeSelection.Full -> mapOf("Accept-Ranges" to "bytes", "Content-Length" to length.toString())
    }

    /** Takes ownership of [stream]; closing the result closes it. */
    fun webViewBody(stream: InputStream, selection: RangeSelection, length: Long): InputStream {
        val (start, count) = when (selection) {
            is RangeSelection.Partial -> selection.start to selection.count
            else -> 0L to length
        }
        var skipped = 0L
        while (skipped < start) {
            val n = stream.skip(start - skipped)
            if (n <= 0L) throw IOException("Range start past end of asset")
            skipped += n
        }
        return LimitedStream(stream, count)
    }

    @Throws(IOException::class)
    fun countLength(input: InputStream): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return total
            total += n
        }
    }

    /** Ends the body after [remaining] bytes, so a 206 never sends more than its Content-Length. */
    private class LimitedStream(input: InputStream, private var remaining: Long) : FilterInputStream(input) {
        override fun read(): Int {
            if (remaining <= 0L) return -1
            return super.read().also { if (it >= 0) remaining-- }
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (remaining <= 0L) return -1
            return super.read(b, off, minOf(len.toLong(), remaining).toInt()).also { if (it > 0) remaining -= it }
        }
    }
}
