/*
 * Decides whether one theme id can be selected. Unselectable ids fail and ids with an available
 * presentation pass. Otherwise a static spec must exist and its source must be prepared.
 */
package com.welvarix.app

internal class CentralThemeSelectLegacy(
    private val activity: MainActivity,
    private val id: String
) : Function0<Boolean> {
    override fun invoke(): Boolean = activity.natureThemeDownloads.run {
        if (!isSelectable(id)) return@run false
        if (presentationAvailable(id)) {
            return@run true
        }
        val source = staticThemeSpec(id) ?: return@run false
        isPreparedStaticThemeSource(source)
    }
}
