/*
 * Handles intercepted WebView requests backed by theme banks. While holding the activity's auth
 * lock, it scopes the read to the snapshot's banks source and passes it through the document gate
 * and the currency check. The lock keeps these steps serialized with other holders.
 */
package com.welvarix.app

import android.webkit.WebResourceResponse

class ShouldInterceptRequestBanksAction(
    private val activity: MainActivity
) : (RemoteThemeBanksRuntime.Snapshot, () -> WebResourceResponse?) -> WebResourceResponse {
    override fun invoke(
        frame: RemoteThemeBanksRuntime.Snapshot,
        read: () -> WebResourceResponse?
    ): WebResourceResponse =
        synchronized(activity.centralAuthLock) {
            activity.natureThemeDownloads.withBanksSource(
                frame.source,
                ShouldInterceptRequestAllowedRead(
                    activity,
                    frame,
                    read
                )
            )
        }
}
