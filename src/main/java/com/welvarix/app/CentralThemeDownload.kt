/*
 * A deferred call that asks the activity's natureThemeDownloads to download one id and returns
 * that call's Boolean.
 */
package com.welvarix.app

internal class CentralThemeDownload(
    private val activity: MainActivity,
    private val id: String
) : Function0<Boolean> {
    override fun invoke(): Boolean = activity.natureThemeDownloads.download(id)
}
