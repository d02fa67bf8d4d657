/*
 * Is true when the host is disposed or not resumed, or when a catalog module is active or has a
 * launch pending.
 */
package com.welvarix.app

class ShouldInterceptRequestSuspendedCheck(
    private val activity: MainActivity
) : () -> Boolean {
    override fun invoke(): Boolean = activity.hostDisposed || !activity.nativeThemeVideoHostResumed ||
        activity.centralCatalogModuleActive || activity.centralModuleLaunchPending
}
