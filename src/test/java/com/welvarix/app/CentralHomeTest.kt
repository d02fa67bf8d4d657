/*
 * Robolectric tests that drive MainActivity's central home through the WebView shadow instead of a
 * real page. The helpers serve the home page through the WebView client to get its document token,
 * answer the last evaluated script the way the WebView would, and fetch the AndroidPlayer bridge.
 * The tests then move the main looper clock by exact amounts around timeouts and deadlines, so
 * each assertion depends on the order of idle calls and answers before it. One test also runs a
 * separate Java process that serves theme files from a temporary directory.
 */
package com.welvarix.app

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.welvarix.cinemacentral.ui.CentralThemeEntryPreview
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The central home: live return, captured BACK, handoff, pinned scene, catalog, theme mutations, banks, startup retry. */
@RunWith(RobolectricTestRunner::class)
class CentralHomeTest {
    /**
     * Starts from the package's launch intent and runs the whole setup lifecycle, then drains
     * tasks that are already due.
     */
    private fun launch(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)).setup().get()
            .also { idle() }
    }

    /**
     * idleFor moves Robolectric's clock forward by ms and runs every main-looper task due by then;
     * with 0 it only runs what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets worker threads (poster decode, scene composition) and the main looper take turns. */
    private fun settle(rounds: Int = 40) = repeat(rounds) { idle(25); Thread.sleep(15) }

    /** Serves the home page as the WebView would and returns its document token. */
    private fun MainActivity.home(): String {
        // The !! fails the test when the client does not intercept the home URL; the body is read
        // in full as the page's HTML.
        val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, Request(CentralWebViewClient.HOME_URL))!!.data.bufferedReader().readText()
        // Takes the token from the page's __tqSessionDocument assignment; only letters, digits and
        // hyphens match, and a page without it fails with a null error.
        return Regex("__tqSessionDocument='([A-Za-z0-9-]+)'").find(page)!!.groupValues[1]
    }

    /** Answers the page script evaluated last, which must contain [marker], the way the WebView would. */
    private fun MainActivity.answer(marker: String, value: (String) -> String) {
        val script = shadowOf(web).lastEvaluatedJavascript
        // The script itself is the failure message, so a wrong script shows up in the report.
        assertTrue(script, script.contains(marker))
        // The value goes back as the raw string an evaluateJavascript callback gets, so JSON
        // answers must be written as JSON text.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(value(script))
    }

    private fun MainActivity.bridge() = shadowOf(web).getJavascriptInterface("AndroidPlayer") as CentralAuthBridge

    /**
     * Sends a full press, down then up, so handlers acting on either action see the key.
     */
    private fun MainActivity.back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    /**
     * Keeps the quotes of the token so it can be pasted into the JSON answer; a script ending
     * ("live-return-7",-1) gives "live-return-7" with its quotes.
     */
    private fun liveToken(script: String) = Regex("""\(("live-return-[^"]+"),-?\d+\)$""").find(script)!!.groupValues[1]

    @Test
    fun liveReturnRevealsOncePageAndThemeAreReady() {
        val activity = launch()
        val document = activity.home()
        activity.nativeThemeLastDocument = document
        activity.beginCentralLiveReturn()
        // The WebView is hidden at once, before the page has answered anything.
        assertEquals(0f, activity.web.alpha)
        idle()
        activity.answer("tqCentralLiveReturn") { """{"token":${liveToken(it)},"target":-1,"ready":true,"shown":true,"scrollY":0}""" }
        idle()
        // Confirmed: the reveal waits for the page's presentation of this document and theme.
        activity.answer("tqCentralThemePresentation") { """{"document":"$document","selected":"original","ready":true}""" }
        // Page and theme are ready, yet the test expects the WebView to stay hidden until it has
        // drawn and the root has drawn.
        assertEquals(0f, activity.web.alpha)
        // The WebView has drawn up to the request; then the root draw shows the page.
        activity.centralReturnVisualState!!.onComplete(1)
        activity.window.decorView.viewTreeObserver.dispatchOnDraw()
        idle(100)
        assertEquals(1f, activity.web.alpha)
    }

    @Test
    fun liveReturnTimesOutWhenThePageNeverAnswers() {
        val activity = launch()
        activity.home()
        activity.beginCentralLiveReturn()
        // 100 ms before TIMEOUT_MS the page is still hidden; the next 200 ms cross the timeout by
        // 100 ms, and the test expects the reveal with no answer at all.
        idle(TvCentralLiveReturnPolicy.TIMEOUT_MS - 100)
        assertEquals(0f, activity.web.alpha)
        idle(200)
        assertEquals(1f, activity.web.alpha)
    }

    @Test
    fun backOnDiscoverRunsInThePageUnderACapturedCover() {
        val activity = launch()
        activity.web.loadUrl(CentralWebViewClient.HOME_URL + "#/discover/sports/futebol")
        val root = activity.centralContentRoot()
        val views = root.childCount
        activity.back()
        // The captured cover is one extra child of the content root while the page handles BACK.
        assertEquals(views + 1, root.childCount)
        idle()
        // The script must end with the discover slug as its argument; "true" tells the activity
        // the page handled it.
        activity.answer("tqCentralDiscoverBack") { assertTrue(it.endsWith("(\"futebol\")")); "true" }
        idle()
        // Once the page handled it the cover is gone and the activity stays open.
        assertEquals(views, root.childCount)
        assertFalse(activity.isFinishing)
        // Not on discover: the ordinary back.
        activity.web.loadUrl(CentralWebViewClient.HOME_URL)
        activity.back()
        // Off the discover route, BACK takes the ordinary path and finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destinationOpensUnderTheHandoffCoverOrAtItsDeadline() {
        val activity = launch()
        val document = activity.home()
        // The bridge accepts the destination only for the current document.
        assertTrue(activity.bridge().openCentralDestination(document, "catalog"))
        idle()
        activity.answer("tqCentralPrepareHandoff") { "true" }
        // The extra rounds let background work and the main looper take turns until the child is
        // started under the guard.
        settle()
        assertNotNull(activity.centralReturnGuard)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LaunchesTvActivity::class.java.name, started.component!!.className)
        // The child intent carries an entry-preview ticket, so the child screen can take its
        // cover.
        assertNotNull(started.getStringExtra(CentralThemeEntryPreview.EXTRA_TICKET))
        // A page that never answers: the child starts at the deadline.
        activity.resumeAfterCentralCatalogModule()
        assertEquals(View.GONE, activity.loadingLayer.visibility)
        assertTrue(activity.bridge().openCentralDestination(document, "catalog"))
        // This time the prepare-handoff script is never answered: nothing starts 100 ms before
        // HANDOFF_DEADLINE_MS, and the child starts once the deadline has passed.
        idle(MainActivity.HANDOFF_DEADLINE_MS - 100)
        assertNull(shadowOf(activity).nextStartedActivity)
        idle(200)
        assertEquals(LaunchesTvActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun pinnedThemeSceneIsComposedThenServedFromCache() {
        val activity = launch()
        var ready = 0
        // Each call builds a fresh handoff for the current scene base and stores it on the
        // activity, so each capture sees its own handoff.
        fun handoff() = TvCentralChildHandoff(1, 1, activity.centralSceneBase()).also { activity.centralChildHandoff = it }
        // The first capture composes the scene in the background; the ready callback must run
        // exactly once.
        activity.capturePinnedCentralThemeReturnGuard(handoff(), { true }) { ready++ }
        settle()
        assertEquals(1, ready)
        val frame = activity.centralSceneCache().peek("original")!!
        // The cached frame for "original" carries the signature of the scene that was composed.
        assertEquals(activity.centralScene!!.signature, frame.signature)
        activity.removeCentralReturnGuard()
        // The second capture needs fewer rounds because the frame comes from the cache, and the
        // guard shows the very same bitmap instance.
        activity.capturePinnedCentralThemeReturnGuard(handoff(), { true }) { ready++ }
        settle(10)
        assertEquals(2, ready)
        assertSame(frame.bitmap, (activity.centralReturnGuard!!.drawable as android.graphics.drawable.BitmapDrawable).bitmap)
        // A handoff for another theme refuses the guard; only the deadline goes on.
        activity.removeCentralReturnGuard()
        // A handoff whose scene base is "other" does not match the current scene, so no guard is
        // installed.
        activity.capturePinnedCentralThemeReturnGuard(TvCentralChildHandoff(2, 2, "other"), { true }) { ready++ }
        settle(10)
        assertNull(activity.centralReturnGuard)
    }

    @Test
    fun catalogStartFailureUndoesTheEntry() {
        val activity = launch()
        // With checkActivities on, starting an intent whose component does not resolve throws,
        // which the test uses as a failed launch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val intent = Intent().setClassName(activity, "com.welvarix.app.MissingModule")
        activity.openCentralCatalogModule(intent)
        assertTrue(activity.centralModuleLaunchPending)
        assertEquals(View.VISIBLE, activity.loadingLayer.visibility)
        // After the deadline the test expects the pending launch, the module flag and the loading
        // layer all undone.
        idle(MainActivity.HANDOFF_DEADLINE_MS + 100)
        assertFalse(activity.centralModuleLaunchPending)
        assertFalse(activity.centralCatalogModuleActive)
        assertEquals(View.GONE, activity.loadingLayer.visibility)
        // No cover can be taken for the intent any more.
        assertNull(CentralThemeEntryPreview.take(intent))
    }

    @Test
    fun themeMutationsFromThePageReserveAndFinishTheLegacyMutation() {
        val activity = launch()
        // Port 1 on localhost is used as a host that does not answer, so the theme catalog cannot
        // be fetched.
        activity.getSharedPreferences(RemoteThemeRuntime.PREFERENCES, 0).edit().putString(RemoteThemeRuntime.PREF_THEME_HOST, "http://127.0.0.1:1").commit()
        val document = activity.home()
        assertTrue(activity.dataRosterAttach(document, "r1"))
        val controller = activity.dataRosterController!!
        // Snapshot of the roster intent counter: each accepted mutation is expected to raise it by
        // one, a refused one to leave it alone.
        val intent = activity.dataRosterIntent.get()
        // Not in the (unreachable) catalog: the download is refused and the reservation given back.
        assertFalse(activity.bridge().centralThemeDownload(document, "no-such-theme"))
        // The refused download gave its reservation back: same counter and no legacy handoff.
        assertEquals(intent, activity.dataRosterIntent.get())
        assertFalse(activity.dataRosterLegacyHandoff)
        // The pinned static theme is accepted (its image is prepared in the background).
        assertTrue(activity.bridge().centralThemeDownload(document, "inter-beira-rio-animated-r4-20261016"))
        // The pinned theme is accepted even though the catalog is unreachable, raising the counter
        // to intent + 1.
        assertEquals(intent + 1, activity.dataRosterIntent.get())
        assertTrue(activity.dataRosterLegacyHandoff)
        assertTrue(activity.bridge().centralThemeSelectLegacy(document, "original"))
        // Selecting the legacy theme raises it again, to intent + 2, and stores the choice in the
        // theme preferences.
        assertEquals(intent + 2, activity.dataRosterIntent.get())
        assertEquals("original", activity.centralThemePreferences.getString("selected", null))
        assertTrue(activity.bridge().centralThemeClear(document))
        // Each mutation was finished: a new one can be reserved; a stale document gets nothing.
        controller.beginLegacyMutation(document, "x")!!.let { controller.finishLegacyMutation(it, false) }
        // A document that is not the page's current one is refused.
        assertFalse(activity.bridge().centralThemeSelectLegacy("stale", "original"))
    }

    @Test
    fun banksWorkRunsOnlyForTheTrustedDocument() {
        // createTempFile gives a unique name; deleting the file and making directories under that
        // name turns it into a temporary directory.
        val root = File.createTempFile("banks", "").apply { delete(); mkdirs() }
        val manifest = """{"banks":[{"id":"bank-a","sha256":"${"a".repeat(64)}"}]}""".toByteArray()
        File(root, "banks").mkdirs()
        File(root, "banks/manifest.json").writeBytes(manifest)
        // Opens and closes a socket on port 0 to learn a free local port for the separate process.
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the JDK's own java in source-file mode on the host script with the port and
        // directory; stderr is merged into stdout.
        val stub = ProcessBuilder(java, "stubs/ThemeHostStub.java", "$port", root.path).redirectErrorStream(true).start()
        try {
            // Blocks until the process prints its first line, which the test takes as the host
            // being ready.
            stub.inputStream.bufferedReader().readLine()
            // The manifest's digest is written as both the asset and the banks digest in the
            // active theme's package.
            val sha = BanksJson.sha(manifest)
            // The active theme's package names the manifest that the page's Banks are opened from.
            File(RuntimeEnvironment.getApplication().filesDir, "remote-themes/active/package.json").apply { parentFile!!.mkdirs() }.writeText(
                """{"variant":0,"theme":{"id":"t","variants":[{"group":"tv","height":720,"codec":"h264","width":1280,"actualHeight":720,"fps":30,""" +
                    """"asset":{"path":"/m.mp4","bytes":1,"sha256":"$sha"}}],"banks":{"origin":"https://themes.example","path":"/banks/manifest.json",""" +
                    """"sha256":"$sha","bytes":${manifest.size},"figureContract":1,"sceneContract":1,"banksContract":1,"presentationContract":1,"etag":null}}}""")
            val activity = launch()
            activity.getSharedPreferences(RemoteThemeRuntime.PREFERENCES, 0).edit().putString(RemoteThemeRuntime.PREF_THEME_HOST, "http://127.0.0.1:$port").commit()
            val document = activity.home()
            val state = activity.bridge().centralBanksState(document, "t1")
            // With the page's current document both the state and the prepare calls give something
            // other than BANKS_UNAVAILABLE.
            assertNotEquals(MainActivity.BANKS_UNAVAILABLE, state)
            assertNotEquals(MainActivity.BANKS_UNAVAILABLE, activity.bridge().centralBanksPrepare(document, "t1", "bank-a"))
            // Any other document gets BANKS_UNAVAILABLE.
            assertEquals(MainActivity.BANKS_UNAVAILABLE, activity.bridge().centralBanksState("not-the-page", "t1"))
            // A newer response of the page: the old document is no longer trusted.
            activity.home()
            // Serving the page again makes a new document, so the earlier one gets
            // BANKS_UNAVAILABLE too.
            assertEquals(MainActivity.BANKS_UNAVAILABLE, activity.bridge().centralBanksState(document, "t1"))
        } finally {
            // Runs on failure as well: the process is ended and the temporary directory deleted.
            stub.destroy()
            root.deleteRecursively()
        }
    }

    @Test
    fun failedThemeStartupIsRetried() {
        val activity = launch()
        // The blank first document is not probed.
        assertFalse(activity.centralThemeStartupProbePending)
        val document = activity.home()
        // Going past STARTUP_DEADLINE_MS without a presentation answer is expected to show the
        // recovery view.
        idle(MainActivity.STARTUP_DEADLINE_MS + 100)
        val retry = activity.centralThemeStartupRecovery!!
        val generation = activity.centralThemeStartupGeneration
        // A retry removes the recovery view, raises the startup generation by one and shows the
        // loading layer again.
        retry.performClick()
        assertNull(activity.centralThemeStartupRecovery)
        assertEquals(generation + 1, activity.centralThemeStartupGeneration)
        assertEquals(View.VISIBLE, activity.loadingLayer.visibility)
        // An answer for the same document marks startup ready, binds the native theme to that
        // document and hides the loading layer.
        activity.answer("tqCentralThemePresentation") { """{"document":"$document","selected":"original","ready":true}""" }
        assertTrue(activity.centralThemeStartupReady)
        assertEquals(document, activity.nativeThemeLastDocument)
        assertEquals(View.GONE, activity.loadingLayer.visibility)
        // A reloaded page is a new document: the native theme is bound to it once it proves ready.
        val reloaded = activity.home()
        // The finished load of a new document asks for its presentation again, and its ready
        // answer moves the binding to the new document.
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, CentralWebViewClient.HOME_URL)
        activity.answer("tqCentralThemePresentation") { """{"document":"$reloaded","selected":"original","ready":true}""" }
        assertEquals(reloaded, activity.nativeThemeLastDocument)
    }
}
