/*
 * Turns a URL into a QR code image. `matrix` checks the URL against `TvPromotionPolicy.qrUrl` and
 * encodes it with ZXing at medium error correction, a four-module margin and UTF-8. `render`
 * paints that matrix into an ARGB bitmap, compresses it to PNG and returns a base64 data URI.
 * Failures on either path end as null or an empty string, not an exception.
 */
package com.welvarix.app

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream

object TvPromotionQr {
    /** The QR matrix for one URL accepted by [TvPromotionPolicy.qrUrl], or null. */
    internal fun matrix(url: String): BitMatrix? {
        // Rejected URLs never reach the encoder.
        if (!TvPromotionPolicy.qrUrl(url)) return null
        return try {
            val encoder = QRCodeWriter()
            encoder.encode(
                url, BarcodeFormat.QR_CODE, 256, 256,
                mapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN to 4,
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                ),
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Renders the QR code for [url] as a PNG data URI, or an empty string when that fails. */
    fun render(url: String): String {
        val matrix = matrix(url) ?: return ""
        var bitmap: Bitmap? = null
        return try {
            val pixels = IntArray(matrix.width * matrix.height)
            for (i in pixels.indices) {
                // Pixels run row by row, so index i is column i % width of row i / width; with
                // width 256, i = 513 is column 1 of row 2.
                pixels[i] = if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
            }
            bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
                .also { it.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height) }
            val output = ByteArrayOutputStream()
            // A false return from compress gives the same empty string as a thrown exception.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) return ""
            "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        } catch (_: Exception) {
            ""
        } finally {
            // Runs on every exit, including the early return, because the bitmap is assigned
            // before compressing.
            bitmap?.recycle()
        }
    }
}
