/*
 * Acts as a freshness test for one reveal. It is true only while the ticket is current, the
 * activity's WebView is the same instance as owner, and the document, the stored selection
 * (default "original") and the presentation readiness still match.
 */
package com.welvarix.app

import android.webkit.WebView
import org.json.JSONObject

class AwaitCompleteCentralPresentationCheck(
    private val activity: MainActivity,
    private val owner: WebView,
    private val document: String,
    private val selected: String,
    private val finalPresentation: JSONObject,
    private val ticket: TvCentralLiveReturnPolicy.Ticket
) : () -> Boolean {
    override fun invoke(): Boolean =
        awaitCompleteCentralCurrent(activity, ticket) && activity.web === owner &&
            activity.nativeThemeLastDocument == document && activity.centralThemePreferences
            .getString("selected", "original") ==
            selected && activity.centralThemePresentationReady(finalPresentation)
}
