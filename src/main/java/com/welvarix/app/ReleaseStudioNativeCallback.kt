/*
 * Passes the release result straight to the guarded Ready's complete().
 */
package com.welvarix.app

import com.welvarix.cinemacentral.ui.CentralNavigation

internal class ReleaseStudioNativeCallback(
    private val guarded: CentralNavigation.Ready
) : (Boolean) -> Unit {
    override fun invoke(released: Boolean) {
        guarded.complete(released)
    }
}
