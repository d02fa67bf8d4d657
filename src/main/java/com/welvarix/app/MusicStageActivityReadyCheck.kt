/*
 * Adapts MusicStageActivity.checkCurrent to the ReadyCheck interface, binding the activity, cover,
 * navigation, token and request id given at construction.
 */
package com.welvarix.app

import com.welvarix.cinemacentral.ui.CentralThemeEntryPreview

internal class MusicStageActivityReadyCheck(
    private val activity: MusicStageActivity,
    private val cover: CentralThemeEntryPreview.Cover,
    private val navigation: Long,
    private val token: Long,
    private val requestId: String
) : CentralThemeEntryPreview.ReadyCheck {
    override fun current(): Boolean =
        MusicStageActivity.checkCurrent(activity, cover, navigation, token, requestId)
}
