package com.welvarix.app

import com.welvarix.cinemacentral.ui.CentralNavigation351

internal class ReleaseStudioNativeCallback(
    private val guarded: CentralNavigation351.Ready
) : (Boolean) -> Unit {
    override fun invoke(released: Boolean) {
        // Forwards the release result to the guarded Ready unchanged.
        guarded.complete(released)
    }
}
