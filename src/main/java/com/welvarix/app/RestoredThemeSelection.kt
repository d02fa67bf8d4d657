/*
 * Reads the saved "selected" theme and falls back to "original" when it is absent or null.
 */
package com.welvarix.app

import android.content.SharedPreferences

class RestoredThemeSelection(private val preferences: SharedPreferences) : () -> String { override fun invoke(): String = preferences.getString("selected", "original") ?: "original" }
