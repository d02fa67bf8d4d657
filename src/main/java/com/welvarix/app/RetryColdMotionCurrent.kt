/*
 * Reports whether a cold motion retry may still act. The theme generation, account, roster
 * controller, document, intent, owner view and proof captured at creation must all still match the
 * host. Startup must be finished with its overlay gone and fully transparent, no central route may
 * be open, and the activity must be alive and able to present.
 */
package com.welvarix.app

import android.view.View
import android.webkit.WebView

import org.json.JSONObject

internal class RetryColdMotionCurrent(
    private val themeGeneration: Long,
    private val host: MainActivity,
    private val account: String,
    private val controller: RosterRuntimeController,
    private val document: String,
    private val intent: Long,
    private val owner: WebView,
    private val frozenProof: JSONObject,
) : () -> Boolean {
        override fun invoke(): Boolean {
            // A CentralThemeStartupRetry bumps the generation, so a check captured at 3 fails once
            // the host reaches 4.
            return themeGeneration == host.centralThemeStartupGeneration &&
                host.centralAuthCurrent(account) &&
                host.dataRosterController === controller &&
                host.dataRosterDocumentNonce == document &&
                host.dataRosterIntent.get() == intent &&
                host.dataRosterBridgeAllowed(document) &&
                host.startupDismissed &&
                host.centralThemeStartupReady &&
                host.startupOverlay.visibility == View.GONE &&
                host.startupOverlay.alpha == 0f &&
                host.centralRoute == null &&
                !host.hostDisposed &&
                !host.isFinishing &&
                !host.isDestroyed &&
                host.dataRosterCanPresent() &&
                host.centralRootViewCurrent(owner) &&
                host.dataRosterPresentationReady(frozenProof)
        }
    }
