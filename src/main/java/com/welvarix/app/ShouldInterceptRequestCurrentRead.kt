/*
 * Serves as the last check before a banks read. The read runs only while the snapshot is current;
 * otherwise the bundled not-found response is returned.
 */
package com.welvarix.app

import android.webkit.WebResourceResponse

class ShouldInterceptRequestCurrentRead(
    private val activity: MainActivity,
    private val frame: RemoteThemeBanksRuntime.Snapshot,
    private val read: () -> WebResourceResponse?
) : () -> WebResourceResponse? {
    override fun invoke(): WebResourceResponse? =
        if (activity.centralBanksReadCurrent(frame)) read() else
            BundledDefaultTheme.notFound()
}
