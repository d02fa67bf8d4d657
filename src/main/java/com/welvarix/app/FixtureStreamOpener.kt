/*
 * Opens an app asset by path as a stream in streaming access mode.
 */
package com.welvarix.app

import java.io.InputStream

class FixtureStreamOpener(private val activity: MainActivity) : (String) -> InputStream { override fun invoke(path: String): InputStream = activity.assets.open(path, android.content.res.AssetManager.ACCESS_STREAMING) }
