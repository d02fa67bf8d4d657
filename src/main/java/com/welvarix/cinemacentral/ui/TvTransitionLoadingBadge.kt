package com.welvarix.cinemacentral.ui

import android.graphics.Color

/** The loading badge shown during a transition between screens. */
class TvTransitionLoadingBadge {
    /** Badge colours and corner shape taken from a theme. */
    data class Style(val accent: Int, val focus: Int, val cornerRadiusDp: Float) {
        companion object {
            private val DEFAULT_ACCENT = Color.rgb(0x46, 0xCE, 0xF0)
            private val DEFAULT_FOCUS = Color.WHITE

            /** A null or unparsable `#RRGGBB` colour falls back to the default instead of throwing. */
            fun fromTheme(primary: String?, focus: String?, titleStyle: String): Style = Style(
                accent = color(primary) ?: DEFAULT_ACCENT,
                focus = color(focus) ?: DEFAULT_FOCUS,
                cornerRadiusDp = if (titleStyle == "rounded") 18f else 4f,
            )

            private fun color(value: String?): Int? =
                value?.takeIf { Regex("#[0-9A-Fa-f]{6}").matches(it) }?.let { runCatching { Color.parseColor(it) }.getOrNull() }
        }
    }
}
