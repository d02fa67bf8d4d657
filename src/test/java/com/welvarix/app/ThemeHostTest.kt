/*
 * Runs the remote theme runtime and central's page against a separate Java process that serves
 * files from a temporary directory on a loopback port. Each test writes files with put, which
 * returns the path, byte count and sha256 descriptor the catalog pins. It then rewrites
 * catalog.json from those descriptors and creates a runtime whose theme and static hosts point at
 * that port. install starts a download and reads the Robolectric log for the job's last phase,
 * while page() builds a MainActivity so the same packages can be checked through the WebView
 * client and the AndroidPlayer bridge. The stub process starts once per class and is stopped, with
 * its files deleted, after the last test.
 */
package com.welvarix.app

import android.content.Context
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.webkit.WebResourceResponse
import org.json.JSONObject
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.system.Os

/** Robolectric runs no native code: the rename(2) behind Os.rename is done with java.nio here. */
@Implements(Os::class)
class RenameShadowOs {
    companion object {
        /**
         * Robolectric routes calls to the static Os.rename to this companion function because it
         * is JvmStatic and marked as an implementation.
         */
        @JvmStatic @Implementation
        fun rename(oldPath: String, newPath: String) { Files.move(File(oldPath).toPath(), File(newPath).toPath()) }
    }
}

/** Remote themes against stubs/ThemeHostStub.java, which the theme host settings point at. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RenameShadowOs::class])
class ThemeHostTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun runtime(): RemoteThemeRuntime {
        // Both hosts point at the stub, so catalog, media, figures and static files all come from
        // root.
        context.getSharedPreferences(RemoteThemeRuntime.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(RemoteThemeRuntime.PREF_THEME_HOST, "http://127.0.0.1:$port")
            .putString(RemoteThemeRuntime.PREF_STATIC_HOST, "http://127.0.0.1:$port").commit()
        return RemoteThemeRuntime.create(context)
    }

    private fun put(path: String, bytes: ByteArray): String {
        File(root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // Returns the descriptor with the leading-slash path the stub serves and the real size and
        // hash; put("a/poster.png", "poster-1") gives path "/a/poster.png" and bytes 8.
        return """{"path":"/$path","bytes":${bytes.size},"sha256":"${BanksJson.sha(bytes)}"}"""
    }

    /**
     * Width is derived as 16:9 with integer division: tier 720 gives 1280, tier 2160 gives 3840.
     */
    private fun variant(tier: Int, asset: String) =
        """{"group":"tv","height":$tier,"codec":"h264","width":${tier * 16 / 9},"actualHeight":$tier,"fps":30.0,"asset":$asset}"""

    /**
     * Each call overwrites catalog.json, so a runtime created afterwards sees only the newest
     * catalog; "gone" is always listed as revoked.
     */
    private fun catalog(vararg themes: String) = put("catalog.json", """{"themes":[${themes.joinToString(",")}],"revoked":["gone"]}""".toByteArray())

    /** Downloads [id] and waits for its job's last stage; true when it committed. */
    private fun RemoteThemeRuntime.install(id: String): Boolean {
        // Clearing the log first keeps a phase line from an earlier job from ending this wait.
        ShadowLog.clear()
        assertTrue(download(id))
        // Up to 1000 polls 20 ms apart, about 20 seconds; the latest committed or failed line
        // decides, and committed answers true.
        repeat(1000) {
            ShadowLog.getLogsForTag("TQCentralTheme").lastOrNull { it.msg.matches(Regex("phase=(committed|failed).*")) }
                ?.let { return it.msg.startsWith("phase=committed") }
            Thread.sleep(20)
        }
        throw AssertionError("no end of job $id")
    }

    @Test
    fun catalogOrderedAndAugmented() {
        // This descriptor only appears in the catalog; no file is put at /m.mp4.
        val master = """{"path":"/m.mp4","bytes":9,"sha256":"359d5818df63845f0cb820b71b0cbcf730c74f2d531e8ff206d3802652ff65e4"}"""
        catalog("""{"id":"b","order":2,"variants":[]}""", """{"id":"a","order":2,"variants":[]}""",
            """{"id":"c","order":1,"variants":[]}""",
            """{"id":"$PRIVATE","order":null,"variants":[${variant(2160, master)}]}""")
        val themes = runtime().catalog()!!.themes
        // The expected order puts the theme with a null order first, then order 1, then the two
        // order-2 themes with a before b.
        assertEquals(listOf(PRIVATE, "c", "a", "b"), themes.map { it.id })
        // The bundled 720p rendition is appended after the 2160 master it was made from.
        assertEquals(listOf(2160, 720), themes[0].variants.map { it.tier })
        assertTrue(TvThemeCompatibilityRenditions.load(context).isFallback(themes[0].variants[1]))
    }

    @Test
    fun downloadCommitAndAppearanceSwap() {
        val media = put("a/720.mp4", ByteArray(3000) { it.toByte() })
        val poster = put("a/poster.png", "poster-1".toByteArray())
        // Same path and size as media but a hash that does not match those bytes, so b's package
        // must fail verification.
        val bad = """{"path":"/a/720.mp4","bytes":3000,"sha256":"${"0".repeat(64)}"}"""
        catalog("""{"id":"a","variants":[${variant(720, media)}],"appearance":{"figures":{"poster":$poster}}}""",
            """{"id":"b","variants":[${variant(720, bad)}]}""")
        val first = runtime()
        assertTrue(first.install("a"))
        val active = first.store.activeSnapshot()!!
        assertEquals("a", active.theme!!.id)
        // After the commit the audio source is the active package's media.
        assertEquals(active.media, first.audioSource)
        // Central's page plays the package's audio only while its theme is the selected one.
        val (activity, _) = page()
        // Audio is refused until the page's selected preference names the committed theme.
        assertEquals(404, activity.serve(CentralWebViewClient.AUDIO_PATH)!!.statusCode)
        activity.centralThemePreferences.edit().putString("selected", "a").commit()
        assertEquals(200, activity.serve(CentralWebViewClient.AUDIO_PATH)!!.statusCode)
        assertEquals("poster-1", first.posterFile("a")!!.readText())
        // The poster figure lives in the active package directory.
        assertEquals(active.directory, first.figureStore.file("poster")!!.parentFile)
        assertTrue(first.presentationAvailable("a"))
        // A file that does not match its pinned hash is never committed.
        assertFalse(first.install("b"))
        assertEquals("a", first.store.activeSnapshot()!!.theme!!.id)
        // Same media, new figures: an appearance-only commit rebinds the figures to the package.
        val poster2 = put("a/poster2.png", "poster-2".toByteArray())
        catalog("""{"id":"a","variants":[${variant(720, media)}],"appearance":{"figures":{"poster":$poster2}}}""")
        // A fresh runtime reads the rewritten catalog, in which only the poster changed.
        val second = runtime()
        assertTrue(second.install("a"))
        val figure = second.figureStore.file("poster")!!
        // The new figure is rebound to the active directory, and the audio source follows its
        // media.
        assertEquals(second.store.activeSnapshot()!!.directory, figure.parentFile)
        assertEquals("poster-2", figure.readText())
        assertEquals(second.store.activeSnapshot()!!.media, second.audioSource)
    }

    /** Asks central's client for [path] on the theme origin, the way the WebView does. */
    private fun MainActivity.serve(path: String, main: Boolean = false): WebResourceResponse? =
        shadowOf(web).webViewClient.shouldInterceptRequest(web, Request("https://themes.example$path", main))

    /** Loads the home page; returns the page's trusted document. */
    private fun MainActivity.home(): String = serve(CentralWebViewClient.HOME_PATH, true).let { centralAuthDocument }

    /**
     * Pairs a freshly set up MainActivity with the document its home page was rendered under.
     */
    private fun page() = Robolectric.buildActivity(MainActivity::class.java).setup().get().let { it to it.home() }

    /** Catalog theme PRIVATE, named and with a poster, with a Banks manifest of one bank, "intro", whose JSON is [bank]. */
    private fun bankedTheme(bank: ByteArray) {
        val manifest = put("banks/$PRIVATE.json", """{"banks":[{"id":"intro","sha256":"${BanksJson.sha(bank)}"}]}""".toByteArray())
        val poster = put("$PRIVATE/poster.png", "poster-p".toByteArray())
        // dropLast(1) removes the descriptor's closing brace, so origin, the contract fields and
        // etag land inside the same banks object, which the first of the trailing two braces
        // closes.
        catalog("""{"id":"$PRIVATE","name":"Inter","appearance":{"figures":{"poster":$poster}},"variants":[${variant(720, put("$PRIVATE/720.mp4", ByteArray(100)))}],"banks":${manifest.dropLast(1)},
            "origin":"https://themes.example","figureContract":1,"sceneContract":1,"banksContract":1,"presentationContract":1,"etag":null}}""")
        // Called only to point the hosts at the stub; the returned runtime is not kept.
        runtime()
    }

    @Test
    fun banksTransactionFromPage() {
        val bank = """{"layers":[]}""".toByteArray()
        bankedTheme(bank)
        val (activity, _) = page()
        fun text(path: String, main: Boolean = false) = activity.serve(path, main)!!.data.bufferedReader().readText()
        // The page is rendered with the selection and the themes on offer; a poster comes from the host until downloaded.
        val home = text(CentralWebViewClient.HOME_PATH, true)
        val document = activity.centralAuthDocument
        // Before the download the page is tagged original and offers PRIVATE with ready false.
        assertTrue(home.contains("""<html data-tq-theme="original">""") && home.contains("""[{"id":"$PRIVATE","name":"Inter","ready":false}]"""))
        assertEquals("poster-p", text(CentralWebViewClient.POSTER_PREFIX + PRIVATE))
        // The page's download: once the package commits, the page is told its theme is ready to select.
        assertTrue((shadowOf(activity.web).getJavascriptInterface("AndroidPlayer") as CentralAuthBridge).centralThemeDownload(document, PRIVATE))
        val told = "tqCentralThemeInstalled(\"$PRIVATE\")"
        // Up to 250 rounds, each idling the main looper and sleeping 20 ms, until the last
        // evaluated script names the installed theme.
        repeat(250) { if (shadowOf(activity.web).lastEvaluatedJavascript?.contains(told) != true) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains(told))
        assertEquals("poster-p", activity.natureThemeDownloads.posterFile(PRIVATE)!!.readText())
        // Runs a banks action through the activity with the page's document unless another is
        // passed.
        fun call(action: (RemoteThemeBanksRuntime, RemoteThemeBanksRuntime.Snapshot) -> Any, doc: String = document) =
            activity.centralBanksWork(doc, true, "refused", action)
        // Prepare opens a transaction; its txId ties the proofs and the acknowledgement below
        // together.
        val tx = JSONObject(call(CentralBanksPrepare("t", "intro")) as String).getString("txId")
        for (phase in listOf("loaded", "applied")) {
            // Both phases are proven with the bank's real hash before the commit is acknowledged.
            assertTrue(JSONObject(call(CentralBanksProof("t", tx, "intro", phase, BanksJson.sha(bank))) as String).getBoolean("ok"))
        }
        assertEquals(true, call(CentralBanksCommitAcknowledged("t", tx)))
        // State reports the first bank committed once the acknowledgement succeeded.
        assertTrue(JSONObject(call(CentralBanksState("t")) as String).getJSONArray("banks").getJSONObject(0).getBoolean("committed"))
        // A proof with another hash poisons its transaction.
        val bad = JSONObject(call(CentralBanksPrepare("t", "intro")) as String).getString("txId")
        call(CentralBanksProof("t", bad, "intro", "loaded", "0".repeat(64)))
        // The acknowledgement of the transaction whose proof carried another hash is refused.
        assertEquals(false, call(CentralBanksCommitAcknowledged("t", bad)))
        // Chosen on the roster, the downloaded theme's video starts at once; cleared, the selection falls back to the bundled theme.
        assertTrue(activity.dataRosterAttach(document, "r1"))
        activity.dataRosterRequestTheme(document, PRIVATE)
        // Idling the main looper runs the posted selection work before the video controller is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PRIVATE, activity.nativeThemeVideoController?.id)
        assertTrue((shadowOf(activity.web).getJavascriptInterface("AndroidPlayer") as CentralAuthBridge).centralThemeClear(document))
        assertEquals("original", RestoredThemeSelection(activity.centralThemePreferences)())
        // Clearing also tells the page to request the bundled theme under the same document.
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("""requestTheme({"document":"$document","id":"original"})"""))
    }

    @Test
    fun banksManifestVerifiedAndReusedOn304() {
        val manifest = """{"banks":[{"id":"intro","sha256":"${BanksJson.sha("{}".toByteArray())}"}]}""".toByteArray()
        put("banks/a.json", manifest)
        val identity = BanksRepresentationIdentity("https://themes.example", "/banks/a.json", BanksJson.sha(manifest),
            manifest.size.toLong(), 1, 1, 1, 1, "\"${BanksJson.sha(manifest)}\"")
        // The host function is read on each request, so it sees the class's stub port.
        val banks = RemoteThemeBanksRuntime({ "http://127.0.0.1:$port" })
        val first = banks.open("doc", identity)
        // The second read sends If-None-Match; the 304 is answered from the admitted body.
        val second = banks.open("doc", identity)
        assertEquals(setOf("intro"), second.source.banks.keys)
        // A later open makes the earlier snapshot stale.
        assertFalse(banks.isCurrent(first))
        // Expecting a manifest hash the served bytes do not have fails the open with
        // IllegalArgumentException.
        assertTrue(runCatching { banks.open("doc", identity.copy(manifestSha256 = "1".repeat(64))) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun privateStaticThemeStandInRefused() {
        val spec = PrivateStaticThemeProvider.specFor(PRIVATE)!!
        // A 64-byte file sits at the path built from the spec's theme id and hash; prepare must
        // throw IOException and leave the source unprepared.
        put("private-tv352/${spec.themeId}/${spec.sha256}/background.png", ByteArray(64) { 7 })
        val runtime = runtime()
        assertTrue(runCatching { runtime.staticProvider.prepare(spec, PrivateStaticThemeProvider.Cancellation()) }.exceptionOrNull() is IOException)
        assertFalse(runtime.isPreparedStaticThemeSource(spec))
    }

    companion object {
        /** The one theme the private canary admits. */
        private const val PRIVATE = "inter-beira-rio-animated-r4-20261016"
        /**
         * Set in startStub before any test runs; root and port are getters so they read this
         * instance.
         */
        private lateinit var host: ThemeHostProcess
        private val root get() = host.root
        private val port get() = host.port

        @BeforeClass @JvmStatic
        fun startStub() { host = ThemeHostProcess() }

        @AfterClass @JvmStatic
        fun stopStub() = host.stop()
    }
}

/** stubs/ThemeHostStub.java on a free loopback port, serving the files under [root]. */
internal class ThemeHostProcess(val root: File = Files.createTempDirectory("theme-host").toFile()) {
    /**
     * Binding port 0 lets the system pick a free port; the socket closes before the stub is given
     * that number.
     */
    val port = ServerSocket(0).use { it.localPort }
    /**
     * Launches the stub source file with the java binary of the running JVM, from the working
     * directory, discarding its output.
     */
    private val stub = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ThemeHostStub.java", "$port", root.path)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        // Probes a connection every 200 ms for up to 60 seconds; check throws once the deadline
        // passes or the process has exited.
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline && stub.isAlive); Thread.sleep(200)
        }
    }

    /**
     * Ends the stub process, then deletes the served files.
     */
    fun stop() { stub.destroy(); root.deleteRecursively() }
}
