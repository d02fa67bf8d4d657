/*
 * Reads a whole asset file as UTF-8 text and closes the reader when done.
 */
package com.welvarix.app

import kotlin.text.Charsets

class ThemedHomePageReader(private val activity: MainActivity) : (String) -> CharSequence {
    override fun invoke(path: String): CharSequence =
        activity.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
}
