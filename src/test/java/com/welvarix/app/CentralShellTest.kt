package com.welvarix.app

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The central home from the launcher: page serving, the AndroidPlayer session bridge and theme media routing. */
/** A request as the WebView hands it to central's client (shared by the central tests). */
internal class Request(url: String, private val main: Boolean = true, private val headers: Map<String, String> = emptyMap()) :
    WebResourceRequest {
    private val uri = Uri.parse(url)
    override fun getUrl(): Uri = uri
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}

@RunWith(RobolectricTestRunner::class)
class CentralShellTest {

    private fun launch(): ActivityController<MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun MainActivity.serve(url: String, main: Boolean = false, headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        shadowOf(web).webViewClient.shouldInterceptRequest(web, Request(url, main, headers))

    private fun WebResourceResponse.text() = data.bufferedReader().use { it.readText() }

    /** Serves the home page the way the WebView asks for it and returns the document token it was rendered with. */
    private fun MainActivity.home(): String {
        val page = serve(CentralWebViewClient.HOME_URL, main = true)!!
        assertEquals(200, page.statusCode)
        return Regex("__tqSessionDocument='([A-Za-z0-9-]+)'").find(page.text())!!.groupValues[1]
    }

    private fun MainActivity.bridge() = shadowOf(web).getJavascriptInterface("AndroidPlayer") as CentralAuthBridge

    @Test
    fun launcherShowsCentralHome() {
        val activity = launch().get()
        // The launcher's calls (lifecycle callbacks, frame commit callbacks) need API 29.
        assertEquals(29, activity.applicationInfo.minSdkVersion)
        assertEquals(CentralWebViewClient.HOME_URL, shadowOf(activity.web).lastLoadedUrl)
        val page = activity.serve(CentralWebViewClient.HOME_URL, main = true)!!.text()
        // Patched for the native session owner, and the portal origin setting reached the page.
        assertTrue(page.contains("tq-tv-session-owner-v1") && page.contains("window.tqLogoutSession"))
        assertTrue(page.contains("var PORTAL_ORIGIN = '${MainActivity.DEFAULT_PORTAL_ORIGIN}';"))
        assertEquals(View.VISIBLE, activity.startupOverlay.visibility)
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, CentralWebViewClient.HOME_URL)
        assertEquals(View.GONE, activity.startupOverlay.visibility)
        // Every response gets its own document, and the gate trusts only the latest.
        val first = activity.home()
        val second = activity.home()
        assertNotEquals(first, second)
        assertFalse(activity.centralThemeDocumentGate.allowed(first))
        assertTrue(activity.centralThemeDocumentGate.allowed(second))
    }

    @Test
    fun signInRememberedForDocumentAndGeneration() {
        val activity = launch().get()
        val stale = activity.home()
        val document = activity.home()
        val bridge = activity.bridge()
        assertFalse(bridge.rememberAuthLoginForDocument(stale, "viewer@example.com", "t1", "0"))
        assertFalse(bridge.rememberAuthLoginForDocument(document, "viewer@example.com", "t1", "7"))
        assertEquals("", bridge.rememberedAuthToken())
        assertTrue(bridge.rememberAuthLoginForDocument(document, " Viewer@Example.com", "t1", "0"))
        assertEquals(1L, activity.authPrefs.getLong("session_generation", 0L))
        assertEquals("viewer@example.com", activity.authPrefs.getString("email", ""))
        assertEquals("t1", bridge.rememberedAuthToken())
        assertTrue(bridge.centralGamesAvailable())
        // The page still holding generation 0 can no longer write.
        assertFalse(bridge.rememberAuthForDocument(document, "other@example.com", "t2", "0"))
        assertEquals("t1", bridge.rememberedAuthToken())
        // The unverified mirror only confirms the native session: another token is refused, the same keeps the generation.
        assertFalse(bridge.rememberAuthForDocument(document, "viewer@example.com", "t2", "1"))
        assertTrue(bridge.rememberAuthForDocument(document, "viewer@example.com", "t1", "1"))
        assertEquals("1", bridge.centralAuthGeneration())
    }

    @Test
    fun signOutThenRestoreVerifiedSession() {
        val activity = launch().get()
        val document = activity.home()
        val bridge = activity.bridge()
        assertTrue(bridge.rememberAuthLoginForDocument(document, "viewer@example.com", "t1", "0"))
        assertFalse(bridge.logoutCentralSession(document, "0"))
        assertTrue(bridge.logoutCentralSession(document, "1"))
        assertTrue(bridge.centralAuthSignedOut())
        assertEquals("", bridge.rememberedAuthToken())
        assertEquals(2L, activity.authPrefs.getLong("session_generation", 0L))
        assertFalse(bridge.logoutCentralSession(document, "2"))
        // Signed out: neither the mirror nor a verified restore brings the session back; only a new sign-in does.
        assertFalse(bridge.rememberAuthForDocument(document, "viewer@example.com", "t1", "2"))
        assertFalse(bridge.restoreVerifiedAuthForDocument(document, "viewer@example.com", "t1", "2"))
        assertFalse(bridge.centralGamesAvailable())

        // A page that verified its own token with /api/auth/me fills an empty native session under the same
        // generation; its unverified mirror could not.
        activity.authPrefs.edit().clear().commit()
        val reloaded = activity.home()
        assertFalse(bridge.rememberAuthForDocument(reloaded, "viewer@example.com", "t9", "0"))
        assertTrue(bridge.restoreVerifiedAuthForDocument(reloaded, "viewer@example.com", "t9", "0"))
        assertEquals("t9", bridge.rememberedAuthToken())
        assertEquals("0", bridge.centralAuthGeneration())
        assertFalse(bridge.restoreVerifiedAuthForDocument(reloaded, "viewer@example.com", "t10", "0"))
    }

    @Test
    fun bundledDefaultThemeMediaServedToPage() {
        val activity = launch().get()
        val poster = activity.serve("https://themes.example${BundledDefaultTheme.PREFIX}image.webp")!!
        assertEquals(200, poster.statusCode)
        assertEquals("image/webp", poster.mimeType)
        assertTrue(poster.data.readBytes().isNotEmpty())
        val video = activity.serve("https://themes.example${BundledDefaultTheme.PREFIX}background-720.mp4", headers = mapOf("range" to "bytes=0-3"))!!
        assertEquals(206, video.statusCode)
        assertEquals(4, video.data.readBytes().size)
        assertEquals(404, activity.serve("https://themes.example${BundledDefaultTheme.PREFIX}other.mp4")!!.statusCode)
        // The portal is not the theme origin: it goes to the network.
        assertEquals(null, activity.serve("${MainActivity.DEFAULT_PORTAL_ORIGIN}/api/auth/me"))
    }

    @Test
    fun requestsRefusedWhileHostSuspended() {
        val controller = launch()
        val activity = controller.get()
        val url = "https://themes.example${BundledDefaultTheme.PREFIX}image.webp"
        controller.pause()
        assertEquals(404, activity.serve(url)!!.statusCode)
        controller.resume()
        assertEquals(200, activity.serve(url)!!.statusCode)
        activity.centralModuleLaunchPending = true
        assertEquals(404, activity.serve(url)!!.statusCode)
        activity.centralModuleLaunchPending = false
        // The home page itself is still served while paused, so a reload comes back.
        controller.pause()
        assertEquals(200, activity.serve(CentralWebViewClient.HOME_URL, main = true)!!.statusCode)
    }
}
