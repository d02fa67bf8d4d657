/*
 * Valid only while the activity keeps the same controller instance, document nonce, intent count
 * and auth account, and the bridge still allows the token.
 */
package com.welvarix.app

class RosterRequestValidity(private val activity: MainActivity, private val controller: RosterRuntimeController, private val token: String, private val intent: Long, private val account: String) : () -> Boolean { override fun invoke(): Boolean = activity.dataRosterController === controller && activity.dataRosterDocumentNonce == token && activity.dataRosterIntent.get() == intent && activity.centralAuthCurrent(account) && activity.dataRosterBridgeAllowed(token) }
