/*
 * Reads a named asset as text and closes the stream afterwards through use.
 */
package com.welvarix.app

import java.io.BufferedReader

class ShouldInterceptRequestPageReader(
    private val activity: MainActivity
) : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence =
        activity.assets.open(name).bufferedReader().use(BufferedReader::readText)
}
