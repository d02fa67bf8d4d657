/*
 * Supplies CentralThemeEntryPreview with a readiness check for one entry cover. It asks
 * activity.entryCoverCurrent each time, using the claim, view, cover, id and paint captured when
 * the check was built.
 */
package com.welvarix.app

import android.webkit.WebView

import com.welvarix.cinemacentral.ui.CentralThemeEntryPreview

class EntryCoverReadyCheck(
    private val activity: com.welvarix.app.LaunchesTvActivity,
    private val claimed: Long,
    private val view: WebView,
    private val cover: CentralThemeEntryPreview.Cover,
    private val id: String,
    private val paint: Long,
) : CentralThemeEntryPreview.ReadyCheck {
    override fun current(): Boolean = activity.entryCoverCurrent(claimed, view, cover, id, paint)
}
