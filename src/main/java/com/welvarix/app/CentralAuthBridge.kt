package com.welvarix.app

import android.util.Log
import android.webkit.JavascriptInterface

/**
 * The `AndroidPlayer` object of the central page: the native owner of the sign-in session that
 * TvCentralLogoutShell's injected script talks to. The session lives in MainActivity.authPrefs
 * ("email", "token", "signed_out", Long "session_generation"); a write counts only for the page
 * document now served (MainActivity.centralAuthDocument) and the generation the page last read,
 * so a stale document or an older generation is answered false and changes nothing.
 * JavaBridge calls arrive on a binder thread; every read and write holds centralAuthLock.
 */
internal class CentralAuthBridge(private val activity: MainActivity) {
    private val prefs get() = activity.authPrefs

    private fun generation(): Long = prefs.getLong(KEY_GENERATION, 0L)

    private fun signedOut(): Boolean = prefs.getBoolean(KEY_SIGNED_OUT, false)

    private fun token(): String = prefs.getString(KEY_TOKEN, "").orEmpty()

    /** The write's document and generation are the ones the native side holds now. */
    private fun current(document: String?, generation: String?): Boolean =
        !activity.hostDisposed && !document.isNullOrEmpty() && document == activity.centralAuthDocument &&
            generation == generation().toString()

    private fun email(value: String?): String? =
        value?.trim()?.lowercase()?.takeIf { it.indexOf('@') > 0 }

    @JavascriptInterface
    fun centralAuthGeneration(): String = synchronized(activity.centralAuthLock) { generation().toString() }

    @JavascriptInterface
    fun centralAuthSignedOut(): Boolean = synchronized(activity.centralAuthLock) { signedOut() }

    /** Games need a native session: a remembered token and not signed out. */
    @JavascriptInterface
    fun centralGamesAvailable(): Boolean = synchronized(activity.centralAuthLock) { !signedOut() && token().isNotBlank() }

    /** Empty while signed out, so the page never picks a revoked token back up. */
    @JavascriptInterface
    fun rememberedAuthToken(): String = synchronized(activity.centralAuthLock) { if (signedOut()) "" else token() }

    /**
     * The page's unverified mirror of the session it holds: it may only confirm the native session
     * (same token, e.g. a changed e-mail), never set, replace or clear a TV token. An empty native
     * session is filled only by a sign-in or by restoreVerifiedAuthForDocument.
     */
    @JavascriptInterface
    fun rememberAuthForDocument(document: String?, email: String?, token: String?, generation: String?): Boolean {
        synchronized(activity.centralAuthLock) {
            val address = email(email)
            if (!current(document, generation) || signedOut() || address == null || token.isNullOrBlank() || token != token()) return false
            return write(address, token, generation(), "mirror")
        }
    }

    /** An explicit sign-in: clears the signed-out flag and bumps the generation. */
    @JavascriptInterface
    fun rememberAuthLoginForDocument(document: String?, email: String?, token: String?, generation: String?): Boolean {
        synchronized(activity.centralAuthLock) {
            val address = email(email)
            if (!current(document, generation) || address == null || token.isNullOrBlank()) return false
            return write(address, token, generation() + 1, "login")
        }
    }

    /**
     * After the page verified its own token with `/api/auth/me`: fills an empty native session
     * without moving the generation, because the page keeps using the generation it verified under.
     */
    @JavascriptInterface
    fun restoreVerifiedAuthForDocument(document: String?, email: String?, token: String?, generation: String?): Boolean {
        synchronized(activity.centralAuthLock) {
            val address = email(email)
            if (!current(document, generation) || signedOut() || token().isNotBlank() ||
                address == null || token.isNullOrBlank()
            ) return false
            return write(address, token, generation(), "restore")
        }
    }

    /** Signs out: the token goes, the flag is set and the generation moves so older writes fail. */
    @JavascriptInterface
    fun logoutCentralSession(document: String?, generation: String?): Boolean {
        synchronized(activity.centralAuthLock) {
            if (!current(document, generation) || signedOut()) return false
            val next = generation() + 1
            val ok = prefs.edit().remove(KEY_TOKEN).putBoolean(KEY_SIGNED_OUT, true)
                .putLong(KEY_GENERATION, next).commit()
            Log.i(TAG, "phase=logout generation=$next ok=$ok")
            return ok
        }
    }

    /** Opens the live channels for the page's owner (main thread). */
    @JavascriptInterface
    fun openNativeChannels(owner: String?) {
        activity.mainHandler.post { activity.openNativeChannels(owner.orEmpty()) }
    }

    /** The roster page announces its document and runtime version. */
    @JavascriptInterface
    fun rosterAttach(document: String?, runtime: String?) {
        activity.mainHandler.post { activity.dataRosterAttach(document.orEmpty(), runtime.orEmpty()) }
    }

    /** A theme choice from the roster page; judged on the main thread against what holds now. */
    @JavascriptInterface
    fun rosterRequestTheme(token: String?, selected: String?) = activity.dataRosterRequestTheme(token.orEmpty(), selected.orEmpty())

    // Theme, banks and destination calls of the page; each names the page document.
    @JavascriptInterface
    fun openCentralDestination(document: String?, owner: String?): Boolean = activity.bridgeOpenCentralDestination(document.orEmpty(), owner.orEmpty())

    // Each runs its mutation on this bridge thread (a download may fetch the catalog); MainActivity holds and finishes it on the main thread.
    @JavascriptInterface
    fun centralThemeDownload(document: String?, id: String?): Boolean = activity.centralThemeDownload(document.orEmpty(), id.orEmpty())

    @JavascriptInterface
    fun centralThemeClear(document: String?): Boolean = activity.centralThemeClear(document.orEmpty())

    @JavascriptInterface
    fun centralThemeSelectLegacy(document: String?, id: String?): Boolean {
        // isSelectable asks only a loaded catalog: load it here, off the main thread.
        runCatching { activity.natureThemeDownloads.catalog() }
        return activity.centralThemeSelectLegacy(document.orEmpty(), id.orEmpty())
    }

    @JavascriptInterface
    fun centralBanksState(document: String?, token: String?): String = activity.bridgeCentralBanks(document.orEmpty(), false, CentralBanksState(token.orEmpty()))

    @JavascriptInterface
    fun centralBanksPrepare(document: String?, token: String?, bankId: String?): String =
        activity.bridgeCentralBanks(document.orEmpty(), true, CentralBanksPrepare(token.orEmpty(), bankId.orEmpty()))

    @JavascriptInterface
    fun centralBanksProof(document: String?, token: String?, txId: String?, bankId: String?, phase: String?, bankJsonSha256: String?): String =
        activity.bridgeCentralBanks(document.orEmpty(), true, CentralBanksProof(token.orEmpty(), txId.orEmpty(), bankId.orEmpty(), phase.orEmpty(), bankJsonSha256.orEmpty()))

    @JavascriptInterface
    fun centralBanksCommit(document: String?, token: String?, txId: String?): Boolean =
        activity.centralBanksWork(document.orEmpty(), true, false, CentralBanksCommitAcknowledged(token.orEmpty(), txId.orEmpty())) == true

    /** The bundled default theme for the page: poster, thumbnail and the video tier this device decodes. */
    @JavascriptInterface
    fun defaultThemeDescriptor(preferredTier: Int): String = BundledDefaultTheme.descriptor(preferredTier)

    private fun write(email: String, token: String, generation: Long, reason: String): Boolean {
        // commit, not apply: NativeLiveActivity may read the generation right after this returns.
        val ok = prefs.edit().putString(KEY_EMAIL, email).putString(KEY_TOKEN, token)
            .putBoolean(KEY_SIGNED_OUT, false).putLong(KEY_GENERATION, generation).commit()
        Log.i(TAG, "phase=$reason generation=$generation ok=$ok")
        return ok
    }

    companion object {
        private const val TAG = "TQCentralAuth"
        internal const val KEY_EMAIL = "email"
        internal const val KEY_TOKEN = "token"
        internal const val KEY_SIGNED_OUT = "signed_out"
        internal const val KEY_GENERATION = "session_generation"
    }
}
