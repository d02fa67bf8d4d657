/*
 * Builds a new Media3 HTTP data source factory on each call, with a fixed user agent,
 * cross-protocol redirects allowed, and 4 s connect and 12 s read timeouts.
 */
package com.welvarix.app

import androidx.media3.datasource.DefaultHttpDataSource

internal object PlayerHttpFactoryProvider : () -> DefaultHttpDataSource.Factory {
    override fun invoke(): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent("WelvaRixTV/3.93-revendedores AndroidTV")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(4_000)
            .setReadTimeoutMs(12_000)
}
