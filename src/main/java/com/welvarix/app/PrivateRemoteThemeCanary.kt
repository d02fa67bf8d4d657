package com.welvarix.app

import org.json.JSONObject

/**
 * The private remote-theme canary: admits only the themes that carry a pinned private static source
 * ([PrivateStaticThemeProvider.specFor]), so no unpinned remote theme is offered.
 */
internal class PrivateRemoteThemeCanary {
    fun accepts(theme: JSONObject): Boolean {
        val id = theme.optString("id")
        return id.isNotEmpty() && PrivateStaticThemeProvider.specFor(id) != null
    }
}
