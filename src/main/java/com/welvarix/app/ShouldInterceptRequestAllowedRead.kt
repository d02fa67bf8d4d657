/*
 * Runs a banks read inside the document gate, keyed by the snapshot host's document nonce. A null
 * result from the gate becomes the bundled not-found response, so invoke returns a non-null
 * response.
 */
package com.welvarix.app

import android.webkit.WebResourceResponse

class ShouldInterceptRequestAllowedRead(
    private val activity: MainActivity,
    private val frame: RemoteThemeBanksRuntime.Snapshot,
    private val read: () -> WebResourceResponse?
) : () -> WebResourceResponse {
    override fun invoke(): WebResourceResponse =
        activity.centralThemeDocumentGate.withAllowed(
            frame.host.documentNonce,
            ShouldInterceptRequestCurrentRead(activity, frame, read)
        ) ?: BundledDefaultTheme.notFound()
}
