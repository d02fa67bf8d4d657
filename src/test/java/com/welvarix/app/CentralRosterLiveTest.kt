/*
 * Robolectric tests of MainActivity with a roster attached: live-channel launches, roster theme
 * requests and returns, the startup poster, the reveal and the live source toggles. Each launch
 * waits on the central executor, drains the main looper, marks theme startup ready and removes the
 * recovery view, so startup polling does not get in the way. attachRoster serves the home page to
 * set centralAuthDocument, attaches a runtime and answers the boot and runtimeState scripts, and
 * every later answer is followed by a 200 ms clock advance. One theme host process is shared by
 * the whole class, started before the first test and stopped after the last.
 */
package com.welvarix.app

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The central home, with the roster: live launch, roster theme requests and returns, the startup poster and reveal, source toggles. */
@RunWith(RobolectricTestRunner::class)
class CentralRosterLiveTest {
    /**
     * Read anew on each use, so it always shadows the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Built but not set up, so a test can choose when the lifecycle runs.
     */
    private fun controller(): ActivityController<MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName))
    }

    /** Started from the launcher, with the startup poster load and the startup poll settled out of the way. */
    private fun launch(): MainActivity = controller().setup().get().apply {
        // Waits until an empty task has run on centralExecutor before draining the looper, so
        // startup work queued there before it has had a turn.
        centralExecutor.submit {}.get()
        looper.idle()
        centralThemeStartupReady = true
        // Also removes the recovery view, so its tasks and views do not get in the way of the
        // tests.
        cancelCentralThemeStartupRecovery(remove = true)
    }

    /**
     * orEmpty keeps the contains checks from failing on null when nothing has been evaluated yet.
     */
    private fun MainActivity.js(): String = shadowOf(web).lastEvaluatedJavascript.orEmpty()

    /** Answers the last script the way the WebView would, after checking it is the expected one. */
    private fun MainActivity.answer(fragment: String, value: String?) {
        assertTrue(js(), js().contains(fragment))
        // The value may be null, which is how the WebView reports a script that returned nothing.
        shadowOf(web).lastEvaluatedJavascriptCallback!!.onReceiveValue(value)
        // The 200 ms advance lets follow-up scripts posted with a short delay run before the next
        // check.
        looper.idleFor(Duration.ofMillis(200))
    }

    /** Serves the home page as the main frame (the gate then trusts its document) and binds the roster to it. */
    private fun MainActivity.attachRoster(runtime: String = "r7"): String {
        // Serving the home URL as the main frame is what sets centralAuthDocument, which is read
        // next.
        shadowOf(web).webViewClient.shouldInterceptRequest(web, Request(CentralWebViewClient.HOME_URL))
        val document = centralAuthDocument
        assertTrue(dataRosterAttach(document, runtime))
        // The same {"token","runtime"} object answers both the boot and the runtimeState scripts.
        val state = JSONObject().put("token", document).put("runtime", runtime).toString()
        answer("boot(", state)
        answer("runtimeState", state)
        // After both answers the activity is expected to ask the page to restore the theme.
        assertTrue(js().contains("restoreTheme"))
        return document
    }

    @Test
    fun opensLiveChannelsAndUnwindsAStaleSession() {
        val activity = launch()
        activity.openNativeChannels("channels-central-final")
        // Opening sets both the active and the pending flag before anything is started.
        assertTrue(activity.nativeLiveActive && activity.nativeLiveLaunchPending)
        // The handoff runs at its deadline when the page does not answer.
        looper.idleFor(Duration.ofSeconds(2))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(NativeLiveActivity::class.java.name, started.intent.component!!.className)
        // Started for a result with the activity's own request code, the owner string and the
        // lite-experience flag set.
        assertEquals(activity.nativeLiveRequestCode, started.requestCode)
        assertEquals("channels-central-final", started.intent.getStringExtra("owner"))
        assertTrue(started.intent.getBooleanExtra("lite-experience", false))
        assertFalse(activity.nativeLiveLaunchPending)
        // A cancelled result clears the active flag.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertFalse(activity.nativeLiveActive)

        // A sign-out between scheduling and running leaves nothing started and nothing pending.
        activity.openNativeChannels("channels-central-final")
        // Signing out after scheduling but before the deadline: at the deadline nothing starts,
        // both flags are false and the loading layer is hidden.
        activity.authPrefs.edit().putBoolean(CentralAuthBridge.KEY_SIGNED_OUT, true).commit()
        looper.idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(activity.nativeLiveActive || activity.nativeLiveLaunchPending)
        assertEquals(View.GONE, activity.loadingLayer.visibility)

        // A sign-out while the handoff waited: its cover, the loading layer and the flags come off.
        activity.authPrefs.edit().putBoolean(CentralAuthBridge.KEY_SIGNED_OUT, false).commit()
        activity.openNativeChannels("channels-central-final")
        // Running due tasks sends the prepare-handoff script; the sign-out lands before the page
        // answers true.
        looper.idle()
        activity.authPrefs.edit().putBoolean(CentralAuthBridge.KEY_SIGNED_OUT, true).commit()
        activity.answer("tqCentralPrepareHandoff", "true")
        looper.idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // The guard that covered the handoff is removed together with the flags.
        assertNull(activity.centralReturnGuard)
        assertFalse(activity.nativeLiveActive || activity.nativeLiveLaunchPending)
        assertEquals(View.GONE, activity.loadingLayer.visibility)
    }

    @Test
    fun retainedRosterReturnCompletesOrFallsBack() {
        val activity = launch()
        val document = activity.attachRoster()
        // The lease ties the return to the roster controller, the attached document and the theme
        // with id "t1".
        val lease = MainActivity.RosterReturnLease(activity.dataRosterController!!, document, JSONObject().put("id", "t1"))
        // Builds a return packet for one request; doc can be swapped for a foreign document, and
        // the probe carries the focus action to restore.
        fun packet(request: Int, doc: String = document) = JSONObject().put("document", doc).put("request", request)
            .put("geometry", "0,0,1280,720").put("ready", true)
            .put("probe", JSONObject().put("id", "t1").put("action", JSONObject().put("focus", "row-2"))).toString()

        // Retained: the before-packet restores the action, the root draws, the after-packet matches.
        val route = MainActivity.CentralRoute("roster").also { activity.centralRoute = it }
        activity.resumeRetainedRosterReturn(route, lease)
        // The first packet of request 1 makes the activity ask the page to restore the action.
        activity.answer("returnPacket(1)", packet(1))
        assertTrue(activity.js().contains("restoreAction"))
        // Calls the visual-state callback of request 1 directly, standing for the WebView having
        // drawn, before the root draw.
        RetainedRosterVisualStateCallback(1L, activity, route, activity, Long.MAX_VALUE, JSONObject(packet(1)), 0L, lease).onComplete(1L)
        activity.window.decorView.viewTreeObserver.dispatchOnDraw()
        looper.idle()
        // The second packet matches the first, so the route ends.
        activity.answer("returnPacket(1)", packet(1))
        assertNull(activity.centralRoute)

        // A packet of another document falls back to the ordinary roster return, which ends the route once the roster is back.
        val other = MainActivity.CentralRoute("roster").also { activity.centralRoute = it }
        activity.resumeRetainedRosterReturn(other, lease)
        // A packet from another document triggers the ordinary returnTo path instead.
        activity.answer("returnPacket(3)", packet(3, "stale-document"))
        // A null answer keeps the route open, waiting for the roster.
        activity.answer("returnTo(", "null")
        assertSame(other, activity.centralRoute)
        // An answer with the current document and ready ends the route.
        activity.answer("returnTo(", JSONObject().put("document", document).put("ready", true).toString())
        assertNull(activity.centralRoute)
    }

    @Test
    fun themeRequestRunsOnlyWhileValid() {
        val activity = launch()
        val document = activity.attachRoster()
        activity.dataRosterRequestTheme(document, "t2")
        // An accepted legacy mutation in between bumps the roster intent: the queued request is dropped.
        LegacyMutationAcceptedCallback(activity).invoke()
        looper.idle()
        assertFalse(activity.js().contains("requestTheme"))
        assertEquals("original", RestoredThemeSelection(activity.centralThemePreferences)())
        // A document other than the attached one is refused.
        activity.dataRosterRequestTheme("other-document", "t2")
        looper.idle()
        assertFalse(activity.js().contains("requestTheme"))
        activity.dataRosterRequestTheme(document, "t2")
        looper.idle()
        // A valid request reaches the page with the theme id and is stored as the restored
        // selection.
        assertTrue(activity.js().contains("requestTheme") && activity.js().contains("\"t2\""))
        assertEquals("t2", RestoredThemeSelection(activity.centralThemePreferences)())
    }

    /**
     * Adds a 100 by 100 ImageView next to the WebView, so the test can see when the reveal removes
     * it.
     */
    private fun MainActivity.coverImage(): ImageView =
        ImageView(this).also { (web.parent as ViewGroup).addView(it, FrameLayout.LayoutParams(100, 100)) }

    @Test
    fun revealWaitsForPageAndRosterImageThenRetriesColdMotion() {
        val activity = launch()
        val document = activity.attachRoster()
        activity.dismissStartupOverlay()
        val image = activity.coverImage()
        // strictRoster makes the reveal wait for the roster image proof as well as the page.
        activity.awaitCentralReveal(image, strictRoster = true)
        looper.idle()
        // The page settles only after two reads in a row see the same body.
        activity.answer("innerHTML", "\"4:120\"")
        activity.answer("innerHTML", "\"4:180\"")
        activity.answer("innerHTML", "\"4:180\"")
        val proof = JSONObject().put("painted", true).put("black", false).put("ready", true).put("document", document)
            .put("id", "t1").put("assetKey", "clip-a").put("generation", 3).put("ticket", 9)
        // The same proof marked black keeps the cover on.
        activity.answer("imageState", JSONObject(proof.toString()).put("black", true).toString())
        assertNotNull(image.parent)
        // The full proof removes the cover.
        activity.answer("imageState", proof.toString())
        assertNull(image.parent)
        looper.idle()
        // After the reveal the page is asked to retry the cold clip named by the proof's assetKey.
        assertTrue(activity.js(), activity.js().contains("retryColdClip") && activity.js().contains("clip-a"))
    }

    @Test
    fun revealGivesUpWhenTheWebViewNeverGetsReady() {
        val activity = launch()
        // An invisible WebView never becomes ready, so the page is never asked for its state.
        activity.web.visibility = View.INVISIBLE
        val image = activity.coverImage()
        activity.awaitCentralReveal(image, strictRoster = false)
        // After 3 s the cover is still up; by 7 s in all the reveal has given up and removed it.
        looper.idleFor(Duration.ofSeconds(3))
        assertNotNull(image.parent)
        looper.idleFor(Duration.ofSeconds(4))
        assertNull(image.parent)
        assertFalse(activity.js().contains("imageState"))
    }

    @Test
    fun startupPosterPrefersTheLegacySceneCache() {
        // A 4 by 4 bitmap found later by identity, not by content.
        val cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // Composed by an earlier home of this process: a recreated home starts from it.
        launch().centralSceneCache().put(TvCentralSceneCache.Frame("original", "sig", cached))
        val activity = controller().setup().get()
        activity.centralExecutor.submit {}.get()
        looper.idle()
        val root = activity.web.parent as ViewGroup
        val poster = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ImageView>()
            .firstOrNull { (it.drawable as? BitmapDrawable)?.bitmap === cached }
        assertNotNull(poster)
    }

    @Test
    fun remoteThemesOfferedOnlyByTheCanaryUnlessAvatarOnly() {
        val pinned = "inter-beira-rio-animated-r4-20261016"
        // The host offers the pinned theme and one more; only the pinned one is expected in the
        // downloads catalog.
        File(host.root, "catalog.json").writeText("""{"themes":[{"id":"$pinned","variants":[]},{"id":"a","variants":[]}],"revoked":[]}""")
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences(RemoteThemeRuntime.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(RemoteThemeRuntime.PREF_THEME_HOST, "http://127.0.0.1:${host.port}").commit()
        assertEquals(listOf(pinned), launch().natureThemeDownloads.catalog()!!.themes.map { it.id })
        // A low-RAM TV keeps the bundled default theme only: the canary is not even asked.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        shadowOf(context.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
        val avatarOnly = launch()
        assertTrue(avatarOnly.tvAvatarOnly)
        assertEquals(emptyList<String>(), avatarOnly.natureThemeDownloads.catalog()!!.themes.map { it.id })
    }

    @Test
    fun sourceTogglesSelectTheLiveSource() {
        val activity = launch()
        val root = activity.web.parent as ViewGroup
        val row = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ViewGroup>()
            .first { group -> (0 until group.childCount).any { (group.getChildAt(it) as? Button)?.text == "P2P" } }
        val buttons = (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<Button>()
        val iptv = buttons.first { it.text == "IPTV" }
        val p2p = buttons.first { it.text == "P2P" }
        // Button is a TextView too, so buttons are filtered out to reach the label.
        val label = (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<TextView>().first { it !is Button }
        // IPTV is the starting selection and the label shows it.
        assertTrue(iptv.isSelected && !p2p.isSelected)
        assertEquals("Fonte: IPTV", label.text.toString())
        p2p.performClick()
        assertEquals("p2p", activity.liveSource())
        assertTrue(p2p.isSelected && !iptv.isSelected)
        assertEquals("Fonte: P2P", label.text.toString())
        // The live screen opens on the source the toggles chose.
        assertEquals("p2p", Robolectric.buildActivity(NativeLiveActivity::class.java).setup().get().activeSource)
        // The checked toggle has nothing to apply; the other one switches back.
        p2p.performClick()
        assertEquals("p2p", activity.liveSource())
        iptv.performClick()
        assertEquals("iptv", activity.liveSource())
    }

    companion object {
        /**
         * Set in startThemeHost before any test runs and shared by all of them.
         */
        private lateinit var host: ThemeHostProcess

        @BeforeClass @JvmStatic
        fun startThemeHost() { host = ThemeHostProcess() }

        @AfterClass @JvmStatic
        fun stopThemeHost() = host.stop()
    }
}
