package com.welvarix.app

import android.graphics.BitmapFactory
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Range rules of the bundled default theme's media, and the promotion QR image. */
@RunWith(RobolectricTestRunner::class)
class ThemeMediaTest {
    private val assets = RuntimeEnvironment.getApplication().assets
    private fun serve(name: String, range: String?) = BundledDefaultTheme.response(assets, BundledDefaultTheme.PREFIX + name, range)

    @Test
    fun bundledMediaRanges() {
        val length = assets.openFd("bundled-default/avatar/background.mp4").use { it.length }
        val whole = serve("background.mp4", null)
        assertEquals(200, whole.statusCode)
        assertEquals(length.toInt(), whole.data.readBytes().size)
        val tail = serve("background.mp4", "bytes=-10")
        assertEquals(206, tail.statusCode)
        assertEquals("bytes ${length - 10}-${length - 1}/$length", tail.responseHeaders["Content-Range"])
        assertEquals(10, tail.data.readBytes().size)
        // An open range past the end is clamped; a start at the end cannot be satisfied.
        assertEquals(length.toInt() - 5, serve("background.mp4", "bytes=5-999999").data.readBytes().size)
        val invalid = serve("background.mp4", "bytes=$length-")
        assertEquals(416, invalid.statusCode)
        assertEquals("bytes */$length", invalid.responseHeaders["Content-Range"])
        // Multi-range headers are ignored, and so is any range on a webp poster.
        assertEquals(200, serve("background.mp4", "bytes=0-1,4-5").statusCode)
        assertEquals(200, serve("thumbnail.webp", "bytes=0-1").statusCode)
        assertEquals(404, serve(BundledDefaultTheme.NATIVE_FILENAME, null).statusCode)
    }

    @Test
    fun promotionQrImage() {
        val uri = TvPromotionQr.render("https://promo.example/tv?code=42")
        assertTrue(uri.startsWith("data:image/png;base64,"))
        val png = Base64.decode(uri.removePrefix("data:image/png;base64,"), Base64.DEFAULT)
        assertEquals(256, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        // Only absolute https URLs without user-info become a QR code.
        assertEquals("", TvPromotionQr.render("http://promo.example/tv"))
        assertEquals("", TvPromotionQr.render("https://user@promo.example/tv"))
    }
}
