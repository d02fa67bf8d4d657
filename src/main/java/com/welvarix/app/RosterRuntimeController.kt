package com.welvarix.app

import android.util.Log
import android.webkit.WebView
import org.json.JSONObject

/** Roster runtime state of one roster document; forwards requests to its page and refuses any other document's token. */
class RosterRuntimeController internal constructor(internal val document: String, private val web: WebView) {
    /** One reserved legacy (package) mutation; only its identity matters. */
    class LegacyMutation internal constructor(val token: String, val id: String)

    private var mutation: LegacyMutation? = null
    private var restoreId = ""
    private var restoreCancelled = false

    /** True once a startup restore was issued for this document. */
    internal val startupRestoreRequested: Boolean get() = restoreId.isNotEmpty()

    private fun send(call: String, args: JSONObject) {
        web.evaluateJavascript("window.tqRoster&&tqRoster.$call($args)", null)
        Log.i("TQCentralNav351", "phase=roster-$call document=$document")
    }

    private fun args(id: String) = JSONObject().put("document", document).put("id", id)

    fun requestTheme(token: String, selected: String): Boolean {
        // A theme switch while a package mutation holds the roster would race the mutation.
        if (token != document || selected.isBlank() || mutation != null) return false
        send("requestTheme", args(selected))
        return true
    }

    fun retryCancelledStartupRestore(token: String, id: String, neverRequested: Boolean): Boolean {
        if (token != document || id.isBlank() || mutation != null) return false
        // Only a restore that was never sent, or one a mutation cancelled, is issued again.
        if (!neverRequested && !(restoreCancelled && restoreId == id)) return false
        restoreId = id
        restoreCancelled = false
        send("restoreTheme", args(id))
        return true
    }

    fun retryColdClipAfterCover(document: String, id: String, assetKey: String, generation: Long, ticket: Long, current: () -> Boolean): Boolean {
        if (document != this.document || id.isEmpty() || !current()) return false
        send("retryColdClip", args(id).put("assetKey", assetKey).put("generation", generation).put("ticket", ticket))
        return true
    }

    fun restoreRetainedReturnAction(document: String, packet: JSONObject, probe: JSONObject): Boolean {
        // The probe must describe the same theme the departure packet held.
        val action = probe.optJSONObject("action")
        if (document != this.document || mutation != null || action == null || probe.optString("id") != packet.optString("id")) return false
        send("restoreAction", JSONObject().put("document", document).put("action", action))
        return true
    }

    fun beginLegacyMutation(token: String, id: String): LegacyMutation? {
        if (token != document || id.isBlank() || mutation != null) return null
        // A package change cancels a startup restore still in flight; it may be retried afterwards.
        if (restoreId.isNotEmpty()) restoreCancelled = true
        return LegacyMutation(token, id).also { mutation = it }
    }

    fun finishLegacyMutation(lease: LegacyMutation, accepted: Boolean, onAccepted: () -> Unit = {}): Boolean {
        if (mutation !== lease) return false
        mutation = null
        if (!accepted) return false
        onAccepted()
        return true
    }
}
