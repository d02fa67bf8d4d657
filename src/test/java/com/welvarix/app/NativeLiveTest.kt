/*
 * Runs NativeLiveActivity under Robolectric against one HTTP server, a separate Java process
 * running stubs/LiveSourcesStub.java. open stores that server's origin, a live source and session
 * generation 7 in shared preferences, launches the activity and clicks the focused source gate
 * button. merged then waits until the other source's background load has been merged into the
 * list. Helpers read activity state directly (channels, visibleChannels, stationSources,
 * playingIndex) and drive it through its own methods, clicks and key events.
 */
package com.welvarix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.ServerSocket
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The live screen against the live sources stand-in (stubs/LiveSourcesStub.java). */
@RunWith(RobolectricTestRunner::class)
class NativeLiveTest {
    /**
     * One server process for all tests, started before the first and destroyed after the last.
     */
    companion object {
        private lateinit var stub: Process
        private lateinit var endpoint: String

        /**
         * The port comes from briefly binding port 0. Reading the first output line waits until
         * the process reports that it is listening.
         */
        @BeforeClass @JvmStatic fun startStub() {
            val port = ServerSocket(0).use { it.localPort }
            stub = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LiveSourcesStub.java", "$port").redirectErrorStream(true).start()
            assertTrue(stub.inputStream.bufferedReader().readLine().startsWith("live sources stub"))
            endpoint = "http://127.0.0.1:$port"
        }

        @AfterClass @JvmStatic fun stopStub() { stub.destroy() }
    }

    /**
     * Up to 500 passes: advance the looper clock by step ms (0 only runs due tasks), check, sleep
     * 10 ms of real time. With step 50 the virtual clock moves 25 seconds over all passes, enough
     * for delayed merge work.
     */
    private fun until(what: String, step: Long = 0, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Opens the screen as MainActivity does after its toggle chose [source]; OK at the gate loads it. */
    private fun open(source: String = "iptv"): NativeLiveActivity {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(MainActivity.SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString(NativeLiveActivity.ENDPOINT_KEY, endpoint).putString(MainActivity.LIVE_SOURCE_KEY, source).commit()
        // Generation 7 is the session the activity records; a later test raises it to 8 to end the
        // screen.
        app.getSharedPreferences(MainActivity.AUTH_PREFS, Context.MODE_PRIVATE).edit().putLong("session_generation", 7L).putString("email", "viewer@example.com").commit()
        val intent = Intent(app, NativeLiveActivity::class.java).putExtra("owner", "channels-central-final").putExtra("lite-experience", true)
        val activity = Robolectric.buildActivity(NativeLiveActivity::class.java, intent).setup().get()
        (activity.sourceGate.findFocus() as Button).apply { assertEquals(source.uppercase(), text) }.performClick()
        // Both conditions are needed: channels can be non-empty while a load is still running.
        until("$source stations") { activity.channels.isNotEmpty() && !activity.sourceLoading }
        return activity
    }

    /** Waits for the background load of the other source and lets the remote-idle wait of its merge pass. */
    private fun merged(activity: NativeLiveActivity) {
        // A merge installs a new list, so the reference comparison below detects it.
        val before = activity.channels
        // First wait: the commit task has been scheduled, or the list was already replaced without
        // one.
        until("merge task") { activity.tvCrossSourceCommitTask != null || activity.channels !== before }
        // Stepping 50 ms per pass lets the merge's delayed commit run once the remote has been
        // idle.
        until("merged catalogue", step = 50) { activity.hybridCatalogApplied && activity.channels !== before }
    }

    private fun NativeLiveActivity.names(category: String): List<String> {
        // first throws if no category has this identity; dispatch and the idle apply the filter
        // before the indices are read.
        commitCategory(categories.first { categoryIdentity(it) == category }, restoreFocus = false, dispatch = true)
        shadowOf(Looper.getMainLooper()).idle()
        return visibleChannels.map { channels[it].name }
    }

    private fun NativeLiveActivity.row(position: Int, list: RecyclerView = channelsView): View {
        shadowOf(Looper.getMainLooper()).idle()
        // The idle lets the RecyclerView lay out; the !! fails if that position is not bound.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Index of the first channel with this station key, or -1.
     */
    private fun NativeLiveActivity.station(name: String): Int = channels.indexOfFirst { crossSourceStationKey(it) == name }

    /**
     * Walks the view tree level by level from the decor view, collecting each level's children
     * until a level is empty, then keeps visible Buttons. Shallower buttons come first, then in
     * child order.
     */
    private fun NativeLiveActivity.buttons(): List<Button> =
        generateSequence(listOf(window.decorView)) { level -> level.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<Button>().filter { it.isShown }.toList()

    /**
     * The URI of the player's current media item, which shows which source is playing.
     */
    private val NativeLiveActivity.playingUrl get() = player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test fun listsStationsByCategoryKeepingOpen4kSubtitledAndAdultApart() {
        val activity = open()
        assertEquals(setOf("iptv"), activity.stationSources.flatten().map { it.sourceOrigin }.toSet())
        assertEquals("TV Aberta", activity.currentCategory)
        // Categories keep this fixed order, and the adult one is last.
        assertEquals(listOf("TV Aberta", "4K UHD", "Outros", "Filmes e Séries", "Esportes", "Legendados", "Reality Show", "Adultos (protegido)"), activity.categories)
        // Globo 4K is listed under open TV and again under 4K UHD.
        assertEquals(listOf("Globo SP HD", "SBT FHD", "Globo 4K"), activity.names("abertos"))
        assertEquals(listOf("Globo SD"), activity.names("outros"))
        assertEquals(listOf("Globo 4K"), activity.names("4k-uhd"))
        activity.playChannel(activity.visibleChannels.single(), false)
        assertTrue(activity.playingUrl.endsWith("/iptv/globo-4k.ts"))
        assertEquals(listOf("HBO Legendado"), activity.names("legendados"))
        assertEquals(listOf("Venus XXX"), activity.names("adultos-protegido"))
        // The subtitled category plays the subtitled source, the films category the plain one.
        val hbo = activity.station("hbo")
        activity.names("legendados"); activity.playChannel(hbo, false)
        assertTrue(activity.playingUrl.endsWith("/iptv/hbo-leg.ts"))
        activity.names("filmes-series"); activity.playChannel(hbo, false)
        assertTrue(activity.playingUrl.endsWith("/iptv/hbo.ts"))
    }

    @Test fun switchingSourceListsTheOtherSourceAndKeepsThePlayingStation() {
        val activity = open()
        activity.playChannel(activity.station("globo sp"), false)
        // The menu key reopens the source gate over the screen.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(View.VISIBLE, activity.sourceGate.visibility)
        activity.buttons().first { it.text == "P2P" }.performClick()
        until("p2p catalogue") { !activity.sourceLoading && activity.channels.any { it.name == "Band HD" } }
        assertEquals("p2p", activity.activeSource)
        // Playback follows the station key into the new source's list, not the old index.
        assertEquals("globo sp", activity.crossSourceStationKey(activity.channels[activity.playingIndex]))
        assertTrue(activity.playingUrl.endsWith("/stream/p2p/globo.ts"))
    }

    @Test fun mergeKeepsPlayingStationSelectionAndFocus() {
        val activity = open()
        activity.names("abertos")
        activity.playChannel(activity.station("globo sp"), false)
        val url = activity.playingUrl
        // Focusing a row selects it, so selectedIndex moves to the second open station.
        activity.row(1).requestFocus()
        assertEquals("sbt", activity.crossSourceStationKey(activity.channels[activity.selectedIndex]))
        merged(activity)
        assertTrue(activity.channels.any { it.name == "Band HD" })
        // After the merge, the station has one source per origin.
        assertEquals(2, activity.stationSources[activity.station("globo sp")].size)
        assertEquals("IPTV · 11 canais · IPTV+P2P", activity.statusView.text.toString())
        assertEquals("globo sp", activity.crossSourceStationKey(activity.channels[activity.playingIndex]))
        assertEquals(url, activity.playingUrl)
        assertEquals("sbt", activity.crossSourceStationKey(activity.channels[activity.selectedIndex]))
        // Focus comes back asynchronously, so it is polled until it lands on the selected
        // channel's row.
        until("focus restored") { activity.focusedAdapterPosition(activity.channelsView) == activity.visibleChannels.indexOf(activity.selectedIndex) }
    }

    @Test fun playsAChannelAndMovesToAnotherSourceOfTheStation() {
        val activity = open()
        merged(activity)
        activity.names("abertos")
        val globo = activity.station("globo sp")
        // The first click plays the row; a second click on the playing row goes fullscreen.
        activity.row(activity.visibleChannels.indexOf(globo)).performClick()
        assertTrue(activity.playingUrl.endsWith("/stream/iptv/globo.ts"))
        activity.row(activity.visibleChannels.indexOf(globo)).performClick()
        assertTrue(activity.fullscreen)
        // The fullscreen source buttons are numbered; "2 P2P" selects the source at index 1.
        activity.buttons().single { it.text == "2 P2P" }.performClick()
        assertEquals(globo, activity.playingIndex)
        assertEquals(1, activity.stationSourceSelections[globo])
        assertTrue(activity.playingUrl.endsWith("/stream/p2p/globo.ts"))
    }

    @Test fun guideNowAndNextAreCarriedAcrossAMerge() {
        val activity = open("p2p")
        merged(activity)
        val espn = activity.station("espn")
        // Opened on P2P, this station has no guide until its IPTV source is chosen.
        assertEquals("", activity.channels[espn].now)
        // Watching ESPN on its IPTV source brings that source's guide to the station.
        activity.selectStationSource(espn, activity.stationSources[espn].indexOfFirst { it.sourceOrigin == "iptv" })
        val now = activity.channels[espn].now
        assertTrue(now == "SportsCenter" || now == "Futebol ao Vivo")
        activity.playChannel(activity.station("band"), false)
        // A second merge runs while another station plays; afterwards the station is back on P2P
        // but keeps the IPTV now and next.
        activity.mergeAvailableCrossSources()
        merged(activity)
        val after = activity.station("espn")
        assertEquals("p2p", activity.activeChannelSource(after)!!.sourceOrigin)
        assertEquals(now, activity.channels[after].now)
        assertEquals(activity.stationSources[espn].first { it.sourceOrigin == "iptv" }.next, activity.channels[after].next)
    }

    @Test fun gamesModeSortsByStartWithEachGamesStations() {
        val activity = open()
        activity.buttons().first { it.text == "Jogos" }.performClick()
        until("games") { activity.liveGames.isNotEmpty() }
        // Games are ordered by start time; each lists the stations found for it, and hinted holds
        // names that matched no station.
        assertEquals(listOf("Corinthians x Santos", "Gremio x Inter", "Flamengo x Palmeiras"), activity.liveGames.map { it.title })
        assertEquals(listOf("Globo SP HD", "Globo SD", "Globo 4K", "SporTV 1 HD"), activity.liveGames[0].stations.map { activity.channels[it].name })
        assertEquals(listOf("Band"), activity.liveGames[1].hinted)
        assertEquals(listOf("Premiere"), activity.liveGames[2].hinted)
        activity.row(2).performClick()
        val panel = activity.gamesChannelsPanel as LinearLayout
        // The panel's first child is skipped; the rest are one button per station of that game.
        assertEquals(listOf("ESPN HD", "SporTV 1 HD"), (1 until panel.childCount).map { (panel.getChildAt(it) as Button).text.toString() })
    }

    @Test fun leavesWithResultCanceledWhenTheSessionChanges() {
        val activity = open()
        activity.playChannel(activity.station("globo sp"), false)
        // Raising the stored generation from 7 to 8 is seen as a session change.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.AUTH_PREFS, Context.MODE_PRIVATE).edit().putLong("session_generation", 8L).commit()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Leaving also stops playback: playWhenReady is false.
        assertFalse(activity.player!!.playWhenReady)
    }

    @Test fun adultCategoryAsksForAPinThroughTheTextEntryDialog() {
        val activity = open()
        val adult = activity.categories.indexOfFirst { activity.categoryIdentity(it) == "adultos-protegido" }
        activity.row(adult, activity.categoriesView).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val box = dialog.findViewById<View>(android.R.id.content).let { (it as ViewGroup).getChildAt(0) as LinearLayout }
        // Box children 0, 2, 3 and 4 are the title, input, status and action button; child 1 is
        // not used here.
        val (title, input, status, action) = listOf(box.getChildAt(0) as TextView, box.getChildAt(2) as EditText, box.getChildAt(3) as TextView, box.getChildAt(4) as Button)
        action.performClick()
        // An empty entry keeps the dialog open with a prompt.
        assertEquals("Digite o PIN.", status.text.toString())
        assertTrue(dialog.isShowing)
        input.setText("2468"); action.performClick()
        assertEquals("Confirme o PIN", title.text.toString())
        // A mismatched confirmation, 1357 against 2468, starts PIN creation over.
        input.setText("1357"); action.performClick()
        assertEquals("Criar PIN adulto", title.text.toString())
        input.setText("2468"); action.performClick()
        // Matching entries close the dialog and open the protected category.
        input.setText("2468"); action.performClick()
        assertFalse(dialog.isShowing)
        assertEquals("adultos-protegido", activity.categoryIdentity(activity.currentCategory))
        assertEquals(listOf("Venus XXX"), activity.visibleChannels.map { activity.channels[it].name })
    }

    @Test fun promotionQrPageIsShownOnceItsImageLoaded() {
        val activity = open()
        assertTrue(activity.promoWeb.settings.javaScriptEnabled)
        val web = shadowOf(activity.promoWeb)
        // A web address renders to a PNG data URL, embedded into the page loaded with a base URL.
        val qr = TvPromotionQr.render("https://welvarix.tv/assinar")
        assertTrue(qr.startsWith("data:image/png;base64,"))
        assertTrue(web.lastLoadDataWithBaseURL.data.contains(qr))
        // The page's image check answers "not yet" first (retried), then "loaded" (on to the paint check).
        val first = web.lastEvaluatedJavascriptCallback
        // "false" makes the activity retry the image check after a delay, with a new callback.
        first.onReceiveValue("false")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(web.lastEvaluatedJavascriptCallback !== first)
        assertEquals(0L, activity.entryPaintEpoch)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // Only a "true" answer moves on to the paint check, advancing the paint epoch from 0 to 1.
        assertEquals(1L, activity.entryPaintEpoch)
        // A javascript: URL renders to an empty string.
        assertEquals("", TvPromotionQr.render("javascript:alert(1)"))
    }
}
