package com.welvarix.app

import java.net.URI

/** Which URLs may be shown as a promotion QR code. */
internal object TvPromotionPolicy {
    /** The app's usual URL gate: an absolute https URL with a host and no user-info. */
    fun qrUrl(url: String): Boolean = try {
        val uri = URI(url)
        uri.isAbsolute && uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrEmpty() && uri.rawUserInfo == null && url.length <= 2_048
    } catch (_: Exception) {
        false
    }
}
