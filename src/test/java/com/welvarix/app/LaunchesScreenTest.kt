/*
 * Drives LaunchesTvActivity under Robolectric against two HTTP servers, each a separate Java
 * process running stubs/PortalStub.java: one reads the checked-in data file, the other a rewritten
 * copy. Each test writes the portal origin and a signed-in token to shared preferences through
 * open, then calls the page's JavaScript bridge directly and polls the activity's state with
 * until. until drains the main looper between short real sleeps, because network loads finish on
 * other threads. painted completes the WebView's last evaluate callback, which is how the entry
 * cover is cleared or failed.
 */
package com.welvarix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import com.welvarix.cinemacentral.PlayerActivity
import com.welvarix.cinemacentral.ui.CentralThemeEntryPreview
import com.welvarix.seriescentral.SeriesActivity
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The launches screen against the portal stand-in (stubs/PortalStub.java). */
@RunWith(RobolectricTestRunner::class)
class LaunchesScreenTest {
    /**
     * Servers shared by every test in the class: started once before the first test and destroyed
     * after the last.
     */
    companion object {
        /**
         * A process is added here before its readiness line is read, so stopStubs destroys it as
         * well.
         */
        private val stubs = ArrayList<Process>()
        private lateinit var portal: String
        /** Same users, but a newer feed revision with a plain-http video (to be refused) and no cinema titles. */
        private lateinit var altered: String

        /**
         * Finds a free port by binding port 0 and closing the socket at once, then runs the
         * single-file Java source with that port and the data path on the same JVM binary that
         * runs the tests.
         */
        private fun stub(data: File): String {
            val port = ServerSocket(0).use { it.localPort }
            // Error output is merged into standard output, so the first line read is whatever the
            // process prints first, error or banner.
            val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalStub.java", "$port", data.path)
                .redirectErrorStream(true).start()
            stubs += process
            // readLine blocks until the process prints, so this waits for the server to report
            // that it is up before its origin is handed out.
            assertTrue(process.inputStream.bufferedReader().readLine().startsWith("PortalStub on"))
            return "http://127.0.0.1:$port"
        }

        /**
         * The altered copy drops every line starting with "launch", tab, "cinema", so it has no
         * cinema titles. It raises "revision\t1" to "revision\t2" and turns the one https trailer
         * prefix into plain http. The original file is served unchanged.
         */
        @BeforeClass @JvmStatic fun startStubs() {
            val data = File("stubs/portal-data.tsv")
            val lines = data.readLines().filterNot { it.startsWith("launch\tcinema") }
                .map { it.replace("revision\t1", "revision\t2").replace("https://media.example.org/trailers/porto", "http://media.example.org/trailers/porto") }
            portal = stub(data)
            // The temp file must outlive this method, because the server reads it by path; it is
            // deleted when the test JVM exits.
            altered = stub(File.createTempFile("portal", ".tsv").apply { writeText(lines.joinToString("\n")); deleteOnExit() })
        }

        @AfterClass @JvmStatic fun stopStubs() = stubs.forEach { it.destroy() }
    }

    /**
     * Up to 400 passes, each running due main-looper work, checking, then sleeping 20 ms of real
     * time. That allows about 8 seconds plus looper work before failing with the given
     * description.
     */
    private fun until(what: String, condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Both preference edits use commit, so they are stored before setup runs onCreate. setClass
     * keeps the caller's extras, such as the entry ticket, while retargeting the intent at
     * LaunchesTvActivity.
     */
    private fun open(origin: String, intent: Intent = Intent()): LaunchesTvActivity {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(MainActivity.SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString(MainActivity.PORTAL_ORIGIN_KEY, origin).commit()
        app.getSharedPreferences(MainActivity.AUTH_PREFS, Context.MODE_PRIVATE).edit().putString("token", "t1").putString("email", "viewer@example.com").commit()
        return Robolectric.buildActivity(LaunchesTvActivity::class.java, intent.setClass(app, LaunchesTvActivity::class.java)).setup().get()
    }

    /**
     * The object registered under "TQLaunchesBridge"; the tests call it in place of the page's
     * script.
     */
    private val LaunchesTvActivity.page get() = shadowOf(web).getJavascriptInterface("TQLaunchesBridge") as LaunchesTvActivity.Bridge
    /**
     * Null becomes an empty string, so contains and endsWith checks work before any script was
     * evaluated.
     */
    private val LaunchesTvActivity.lastScript: String get() = shadowOf(web).lastEvaluatedJavascript.orEmpty()

    /** Answers the page's painted check the way the page's script would. */
    private fun LaunchesTvActivity.painted(id: String, answer: Boolean) {
        // Idling first lets the activity post its paint check; the answer is the JavaScript value
        // as text, "true" or "false".
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lastScript, lastScript.contains("TQLaunches.painted(\"$id\")"))
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(answer.toString())
    }

    /** The launcher's home page asks for the catalog the way its script does; returns the intent central started. */
    private fun catalogFromHome(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Serving the home page issues centralAuthDocument, the document token that
        // openCentralDestination checks.
        shadowOf(home.web).webViewClient.shouldInterceptRequest(home.web, Request(CentralWebViewClient.HOME_URL))
        assertTrue((shadowOf(home.web).getJavascriptInterface("AndroidPlayer") as CentralAuthBridge).openCentralDestination(home.centralAuthDocument, "catalog"))
        // Each pass also advances the looper clock by 100 ms, so a start that is posted with a
        // delay can fire.
        until("catalog start") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shadowOf(home).peekNextStartedActivity() != null }
        // Reading nextStartedActivity removes the intent from the queue.
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun launchesHomeShowsFirstPageUnderEntryCover() {
        val intent = catalogFromHome()
        assertEquals(LaunchesTvActivity::class.java.name, intent.component!!.className)
        val activity = open(portal, intent)
        // The ticket central put on the intent must be the one the entry cover holds.
        val ticket = intent.getStringExtra(CentralThemeEntryPreview.EXTRA_TICKET)
        assertEquals(ticket, activity.entry!!.ticket)
        // The feed row renders with the home; let it land first so the painted check is the last script.
        until("feed") { activity.editorialItems.size == 2 }
        activity.page.show("launches", 0)
        // A full first page holds exactly PAGE_ROWS items; vento-norte sits beyond it and is read
        // later at offset 8.
        until("first page") { activity.launchesItems.size == LaunchesTvActivity.PAGE_ROWS.toInt() }
        assertEquals("tv", activity.launchesItems["cidade-de-vidro"]!!.mediaType)
        assertFalse(activity.launchesItems.containsKey("vento-norte"))
        assertNotNull(activity.entry)
        // The cover stays up while items load and is cleared only when the page confirms it
        // painted.
        activity.painted("launches", true)
        assertNull(activity.entry)
    }

    @Test
    fun cinemaLoadsEveryPageAndProvesEmptyList() {
        val activity = open(portal)
        activity.page.show("cinema", 0)
        // The total reports 10 titles while only 8 have arrived at this point.
        until("first cinema slice") { activity.cinemaTotal == 10L }
        assertEquals(8, activity.launchesItems.size)
        activity.painted("cinema", true)
        assertNull(activity.entry)
        // After the paint answer, 200 ms of virtual time lets the second slice be requested; it
        // brings the count from 8 to 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        until("second cinema slice") { activity.launchesItems.size == 10 }

        // The altered data has no cinema lines, so the total is 0, and the paint check is still
        // asked for the empty list.
        val empty = open(altered)
        empty.page.show("cinema", 0)
        until("empty cinema") { empty.cinemaTotal == 0L }
        assertTrue(empty.lastScript.isNotEmpty())
        empty.painted("cinema", true)
        assertNull(empty.entry)

        // A page that cannot prove it painted fails the entry and is told so.
        val failing = open(altered)
        failing.page.show("cinema", 0)
        until("empty cinema") { failing.cinemaTotal == 0L }
        // A "false" answer also clears the entry, and the activity then sends a failure script to
        // the page.
        failing.painted("cinema", false)
        assertNull(failing.entry)
        assertTrue(failing.lastScript.contains("TQLaunches.failed"))
    }

    @Test
    fun trailerPreviewHoldsOneLeaseAtATime() {
        val activity = open(portal)
        activity.page.show("launches", 0)
        until("first page") { activity.launchesItems.isNotEmpty() }
        activity.page.preview("mare-alta")
        until("listener") { activity.previewView.surfaceTextureListener != null }
        // Simulating a surface that has become available is what makes the activity take a player
        // lease for the previewed row.
        activity.previewView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 1280, 720)
        val first = activity.lease
        assertNotNull(first)
        assertTrue(LaunchesTvPlayerLease.hasOutstandingPlayer())

        // The single slot is held: no second player while the first lease lives.
        assertNull(LaunchesTvPlayerLease.acquire(activity, first!!.hashCode().toString(), Surface(SurfaceTexture(3))) {})
        // The next row's surface is attached only once the first lease has confirmed its release.
        activity.page.preview("linha-do-horizonte")
        until("first lease released") { activity.previewView.surfaceTextureListener != null }
        activity.previewView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(2), 1280, 720)
        // Identity comparison: a new lease object, not the first one reused.
        assertTrue(activity.lease != null && activity.lease !== first)

        // Focus on a row without a trailer ends the preview.
        activity.page.preview("o-ultimo-farol")
        // Clearing the lease happens on the main looper; freeing the slot finishes later, so it is
        // polled.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.lease)
        until("slot free") { !LaunchesTvPlayerLease.hasOutstandingPlayer() }
    }

    @Test
    fun failedTrailerIsReportedNotRevealed() {
        val activity = open(portal)
        activity.page.show("launches", 0)
        until("first page") { activity.launchesItems.isNotEmpty() }
        // A trailer URL that answers JSON: the player fails it.
        activity.launchesItems["mare-alta"] = activity.launchesItems["mare-alta"]!!.copy(trailerUrl = "$portal/api/trailers/editorial")
        activity.page.preview("mare-alta")
        until("listener") { activity.previewView.surfaceTextureListener != null }
        activity.previewView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 1280, 720)
        // Advances 10 ms of virtual time per pass until a previewState script appears.
        until("failure") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); activity.lastScript.contains("previewState") }
        // Another 300 ms lets the final state be sent, so the last script names this row as
        // failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(activity.lastScript.endsWith("(\"mare-alta\",\"failed\");"))
        // Alpha 0 means the failed preview was never faded in over the page.
        assertEquals(0f, activity.previewView.alpha)
        until("slot free") { !LaunchesTvPlayerLease.hasOutstandingPlayer() }
    }

    @Test
    fun editorialFeedLoadsCachesAndRefusesBadFeed() {
        // Clearing the log makes the later count start from zero.
        ShadowLog.clear()
        val first = open(portal)
        until("feed") { first.editorialItems.size == 2 }
        assertEquals("https://media.example.org/trailers/porto-antigo.mp4", first.editorialItems["editorial-porto-antigo"]!!.trailer)
        // A successful load is stored under filesDir, which is where the next activity finds
        // revision 1.
        assertTrue(File(first.filesDir, "launches/editorial-trailers.json").isFile)

        // Revision 2 carries a plain-http video: refused, so the cached revision 1 stays in use.
        ShadowLog.clear()
        val second = open(altered)
        // After the clear above, two "revision=1 rows=2" lines are expected: one from the cached
        // copy, one after revision 2 is refused.
        fun loads() = ShadowLog.getLogsForTag("TQLaunches").count { it.msg.startsWith("editorial revision=1 rows=2") }
        until("cache and refused load") { loads() == 2 }
        assertEquals(2, second.editorialItems.size)
    }

    @Test
    fun watchStartsPlayerOrSeriesAndReportsFailures() {
        val activity = open(portal)
        until("feed") { activity.editorialItems.size == 2 }
        activity.page.show("launches", 0)
        until("first page") { activity.launchesItems.isNotEmpty() }
        activity.page.watch("mare-alta")
        // Peeking does not consume; the next line takes the intent off the queue.
        until("player") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val movie = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PlayerActivity::class.java.name, movie.intent.component!!.className)
        assertEquals(LaunchesTvActivity.WATCH_REQUEST, movie.requestCode)
        // Token and email come from the auth preferences that open wrote.
        assertEquals("t1", movie.intent.getStringExtra("tq_auth_token"))
        assertEquals("viewer@example.com", movie.intent.getStringExtra("tq_auth_email"))
        assertEquals("mare-alta", movie.intent.getStringExtra("identity"))
        assertTrue(activity.returnToLaunches)
        // Building PlayerActivity from the same intent checks that it accepts these extras and
        // sets RESULT_OK.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, movie.intent).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)

        // This title has media type "tv", which routes to SeriesActivity in place of
        // PlayerActivity.
        activity.page.watch("cidade-de-vidro")
        until("series") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(SeriesActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

        // The second page holds a title this account cannot watch.
        activity.page.show("launches", 8)
        until("second page") { activity.launchesItems.containsKey("vento-norte") }
        activity.page.watch("vento-norte")
        until("failure") { activity.lastScript.contains("launchesActionFailed") }
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        // The pending flag is cleared on failure, so a later watch is not blocked.
        assertFalse(activity.launchesOpenPending)

        activity.page.show("recent", 0)
        until("recent") { activity.recentItems.size == 2 }
        activity.page.watchRecent("cidade-de-vidro")
        until("recent player") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val recent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PlayerActivity::class.java.name, recent.intent.component!!.className)
        assertEquals(LaunchesTvActivity.WATCH_REQUEST, recent.requestCode)
        activity.page.watchRecent("gone")
        // An id missing from the recent list produces exactly this script and starts nothing.
        until("recent failure") { activity.lastScript == "TQLaunches.recentFailed();" }
    }
}
