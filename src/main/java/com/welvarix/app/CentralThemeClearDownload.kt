/*
 * A deferred call that clears the activity's natureThemeDownloads and returns that call's Boolean.
 */
package com.welvarix.app

internal class CentralThemeClearDownload(
    private val activity: MainActivity
) : Function0<Boolean> {
    override fun invoke(): Boolean = activity.natureThemeDownloads.clear()
}
