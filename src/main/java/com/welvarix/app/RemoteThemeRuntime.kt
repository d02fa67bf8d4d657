package com.welvarix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.json.JSONObject

/** Remote theme packages: catalog, one download job at a time committed by DrainCommitAction, and static images. */
internal class RemoteThemeRuntime(
    private val root: File,
    private val hostBase: () -> String,
    private val renditions: () -> TvThemeCompatibilityRenditions,
    staticOrigin: String,
    private val accept: (JSONObject) -> Boolean = { true },
) {
    class Transfer(
        val generation: Long,
        val theme: RemoteThemeCatalog.Theme,
        val variant: RemoteThemeCatalog.Variant,
        val appearanceOnly: Boolean,
        val directory: File,
    )

    class Job(val transfer: Transfer) { @Volatile internal var cancelled = false }

    /** A committed package: its theme, the installed variant and its directory. */
    class PackageSnapshot(val theme: RemoteThemeCatalog.Theme?, val variant: RemoteThemeCatalog.Variant?, val directory: File) {
        val media: File? get() = File(directory, MEDIA).takeIf { variant?.isHostedStream == false && it.isFile }
    }

    /** Records each job's stages in the log. */
    class Diagnostics {
        fun stage(generation: Long, stage: String) { Log.i(TAG, "phase=$stage generation=$generation") }
    }

    /** The active package lives in `active/`; a commit moves the staged directory there. */
    inner class PackageStore {
        private var snapshot: PackageSnapshot? = null
        private var loaded = false

        fun commit(transfer: Transfer) {
            // A downloaded variant must carry its verified media file.
            if (File(transfer.directory, MEDIA).length() != transfer.variant.asset.bytes) throw IOException("Staged media missing")
            publish(transfer)
        }

        fun commitHosted(transfer: Transfer) {
            require(transfer.variant.isHostedStream)
            publish(transfer)
        }

        private fun publish(transfer: Transfer) = packageLock.write {
            val active = File(root, ACTIVE)
            val retired = File(root, "retired-${transfer.generation}")
            if (active.exists()) RenameAndSyncParent(active, retired)
            try {
                RenameAndSyncParent(transfer.directory, active)
            } catch (error: Exception) {
                // Put the previous package back so a failed commit leaves the old theme active.
                if (retired.exists()) RenameAndSyncParent(retired, active)
                throw error
            }
            synchronized(this) { snapshot = read(active); loaded = true }
            retired.deleteRecursively()
        }

        @Synchronized
        fun activeSnapshot(): PackageSnapshot? {
            if (!loaded) { snapshot = read(File(root, ACTIVE)); loaded = true }
            return snapshot
        }

        fun clear(): Boolean = packageLock.write {
            synchronized(this) { snapshot = null; loaded = true }
            File(root, ACTIVE).let { !it.exists() || it.deleteRecursively() }
        }

        private fun read(directory: File): PackageSnapshot? = runCatching {
            val json = JSONObject(File(directory, PACKAGE).readText())
            val theme = RemoteThemeCatalog.parseTheme(json.getJSONObject("theme"))
            // The active package's figures are served, also after a whole commit or a restart.
            figureStore.bind(directory, theme.appearance?.figures.orEmpty())
            PackageSnapshot(theme, theme.variants[json.getInt("variant")], directory)
        }.getOrNull()
    }

    /** Figure name to the file that draws it; staged figures point into the transfer until commit. */
    class FigureStore {
        private val entries = HashMap<String, File>()

        @Synchronized
        fun bind(directory: File, figures: Map<String, RemoteThemeCatalog.Asset>) {
            entries.clear()
            figures.forEach { (name, asset) -> entries[name] = File(directory, figureFile(asset)) }
        }

        @Synchronized
        fun rebind(transferDirectory: File, activeDirectory: File, figures: Map<String, RemoteThemeCatalog.Asset>) {
            figures.forEach { (name, asset) ->
                val bound = entries[name]
                if (bound == null || bound.parentFile == transferDirectory) entries[name] = File(activeDirectory, figureFile(asset))
            }
        }

        @Synchronized fun file(name: String): File? = entries[name]
        @Synchronized fun clear() = entries.clear()
    }

    val diagnostics = Diagnostics()
    val store = PackageStore()
    val figureStore = FigureStore()
    private val packageLock = ReentrantReadWriteLock()
    private val work: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "remote-theme-work").apply { isDaemon = true } }
    private var generation = 0L
    private var current: Job? = null
    private var catalog: RemoteThemeCatalog.Catalog? = null
    private val staticDirectory = File(root, "static")
    internal val staticProvider = PrivateStaticThemeProvider(staticDirectory, staticOrigin)

    /** Told the id of each theme whose package was committed, on the work thread. */
    @Volatile var onCommitted: (String) -> Unit = {}

    /** The file the theme audio plays from, or null. */
    @Volatile var audioSource: File? = null
        private set
    private var staticCancellation: PrivateStaticThemeProvider.Cancellation? = null

    /** Throws when [job] was superseded or cancelled, so nothing after the call runs for it. */
    @Synchronized
    fun requireCurrent(job: Job) {
        if (current !== job || job.cancelled) throw CancellationException("Theme job ${job.transfer.generation} superseded")
    }

    /** Republishes the audio source from the active package; [silent] publishes none. */
    fun publishAudioSource(silent: Boolean) {
        val source = if (silent) null else store.activeSnapshot()?.media
        audioSource = source
        Log.i(TAG, "phase=audio-source present=${source != null}")
    }

    /** The ordered, augmented catalog, loaded once from the theme host. */
    fun catalog(): RemoteThemeCatalog.Catalog? {
        synchronized(this) { catalog?.let { return it } }
        val loaded = runCatching {
            RemoteThemeCatalog.parse(String(get(CATALOG_PATH, MAX_CATALOG_BYTES), Charsets.UTF_8), renditions(), accept)
        }.onFailure { Log.i(TAG, "phase=catalog-failed error=${it.javaClass.simpleName}") }.getOrNull()
        synchronized(this) { if (catalog == null) catalog = loaded; return catalog }
    }

    /** Asks only the catalog already loaded, so a selection never waits on the network. */
    fun isSelectable(id: String): Boolean = id == BUNDLED_ID || store.activeSnapshot()?.theme?.id == id ||
        staticThemeSpec(id) != null ||
        synchronized(this) { catalog }?.let { c -> c.themes.any { it.id == id && it.visible && id !in c.revoked } } == true

    fun presentationAvailable(id: String): Boolean = id == BUNDLED_ID || store.activeSnapshot()?.theme?.id == id

    /** Starts theme [id]'s static image and/or package download; false when neither applies. */
    fun download(id: String): Boolean {
        val static = staticThemeSpec(id)?.let { prepareStatic(it); true } ?: false
        val catalog = catalog() ?: return static
        val theme = catalog.themes.firstOrNull { it.id == id && it.visible && id !in catalog.revoked } ?: return static
        val variant = theme.variants.filter { it.platform == "tv" && it.codec == "h264" && it.tier <= MAX_TIER }
            .maxByOrNull { it.tier } ?: return static
        val active = store.activeSnapshot()
        // The same media with a changed theme only swaps the appearance; the same package needs no job.
        if (active?.theme == theme && active.variant == variant) return true
        val appearanceOnly = active?.theme?.id == id && active.variant == variant
        val job = synchronized(this) {
            generation += 1L
            current?.cancelled = true
            Job(Transfer(generation, theme, variant, appearanceOnly, File(root, "staging-$generation"))).also { current = it }
        }
        work.execute { run(job) }
        return true
    }

    /** Cancels any job and removes the active package, leaving the bundled theme. */
    fun clear(): Boolean {
        synchronized(this) { generation += 1L; current?.cancelled = true; current = null; staticCancellation?.cancel() }
        return runCatching {
            work.submit(Callable {
                figureStore.clear()
                store.clear().also { publishAudioSource(true) }
            }).get()
        }.getOrDefault(false)
    }

    /** Runs [action] while the active package cannot be swapped, so a Banks read sees one package. */
    fun <T> withBanksSource(source: RemoteThemeBanksRuntime.Source, action: () -> T): T = packageLock.read {
        Log.i(TAG, "phase=banks-read path=${source.identity.path}")
        action()
    }

    /** The active package's "poster" figure when theme [id] is active. */
    fun posterFile(id: String): File? = store.activeSnapshot()?.takeIf { it.theme?.id == id }?.let { active ->
        active.theme?.appearance?.figures?.get(POSTER)?.let { File(active.directory, figureFile(it)) }?.takeIf { it.isFile }
    }

    /** Theme [id]'s poster figure: the active package's file, else fetched from the host and checked against the catalog. */
    fun posterBytes(id: String): ByteArray? = posterFile(id)?.readBytes() ?: runCatching {
        val asset = catalog()?.themes?.firstOrNull { it.id == id }?.appearance?.figures?.get(POSTER) ?: return null
        get(asset.path, asset.bytes.toInt()).takeIf { it.size.toLong() == asset.bytes && BanksJson.sha(it) == asset.sha256 }
    }.getOrNull()

    private fun run(job: Job) {
        val transfer = job.transfer
        try {
            requireCurrent(job)
            diagnostics.stage(transfer.generation, "download")
            transfer.directory.deleteRecursively()
            check(transfer.directory.mkdirs())
            val target = File(transfer.directory, MEDIA)
            when {
                transfer.appearanceOnly -> store.activeSnapshot()?.media?.copyTo(target)
                !transfer.variant.isHostedStream -> fetch(job, transfer.variant.asset, target)
            }
            val figures = transfer.theme.appearance?.figures.orEmpty()
            figures.values.forEach { fetch(job, it, File(transfer.directory, figureFile(it))) }
            // Staged figures show the new appearance until the commit rebinds them.
            if (transfer.appearanceOnly) figureStore.bind(transfer.directory, figures)
            File(transfer.directory, PACKAGE).writeText(JSONObject()
                .put("theme", RemoteThemeCatalog.themeJson(transfer.theme))
                .put("variant", transfer.theme.variants.indexOf(transfer.variant)).toString())
            DrainCommitAction(this, job).invoke()
            diagnostics.stage(transfer.generation, "committed")
            onCommitted(transfer.theme.id)
        } catch (error: Exception) {
            diagnostics.stage(transfer.generation, "failed-${error.javaClass.simpleName}")
        } finally {
            transfer.directory.deleteRecursively()
            synchronized(this) { if (current === job) current = null }
        }
    }

    private fun fetch(job: Job, asset: RemoteThemeCatalog.Asset, target: File) {
        val connection = open(asset.path)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Theme asset status ${connection.responseCode}")
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        requireCurrent(job)
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        // Fails before excess bytes are written.
                        if (total > asset.bytes) throw IOException("Theme asset size")
                        digest.update(buffer, 0, n)
                        output.write(buffer, 0, n)
                    }
                    output.fd.sync()
                }
            }
            val sha = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            if (total != asset.bytes || sha != asset.sha256) throw IOException("Theme asset identity")
        } finally {
            connection.disconnect()
        }
    }

    private fun get(path: String, limit: Int): ByteArray {
        val connection = open(path)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Theme host status ${connection.responseCode}")
            val body = connection.inputStream.use { it.readNBytes(limit + 1) }
            if (body.size > limit) throw IOException("Theme host body too large")
            return body
        } finally {
            connection.disconnect()
        }
    }

    private fun open(path: String): HttpURLConnection =
        (URL(hostBase().trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept-Encoding", "identity")
        }

    fun staticThemeSpec(id: String): NativeStaticThemeSpec? = PrivateStaticThemeProvider.specFor(id)

    /** Downloads and verifies [spec]'s image into private storage on the work queue. */
    private fun prepareStatic(spec: NativeStaticThemeSpec) {
        val cancellation = PrivateStaticThemeProvider.Cancellation()
        synchronized(this) { staticCancellation?.cancel(); staticCancellation = cancellation }
        work.execute {
            runCatching { staticProvider.prepare(spec, cancellation) }
                .onFailure { Log.i(TAG, "phase=static-refused id=${spec.themeId} error=${it.message}") }
        }
    }

    /** True when the verified image for [spec] is already in private storage. */
    fun isPreparedStaticThemeSource(spec: NativeStaticThemeSpec): Boolean =
        File(staticDirectory, "${spec.sha256}.png").let {
            it.isFile && PrivateStaticThemeProvider.verifyFile(it, spec, PrivateStaticThemeProvider.Cancellation())
        }

    /** Prepares [spec]'s image and decodes it into the global pool for [owner] (worker thread); null when refused. */
    fun decodeStatic(owner: Any, spec: NativeStaticThemeSpec, cancellation: PrivateStaticThemeProvider.Cancellation): Bitmap? {
        if (!staticPool.claim(owner)) return null
        staticPool.cached(owner, spec.sha256)?.let { return it.first }
        val file = staticProvider.prepare(spec, cancellation)
        // Another image in the pool is retired first; only one value is ever in play.
        staticPool.beginRetirement(owner)?.let { staticPool.finishRetirement(it, current = true) }
        val decode = staticPool.begin(owner, spec.sha256, NativeStaticThemePolicy.plan(spec)) ?: return null
        val bitmap = runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
        val current = runCatching { cancellation.check() }.isSuccess
        return bitmap.takeIf { staticPool.finish(decode, it, current) }
    }

    fun releaseStatic(owner: Any) = staticPool.release(owner)

    companion object {
        private const val TAG = "TQCentralTheme"
        const val BUNDLED_ID = "original"
        private const val POSTER = "poster"
        private const val ACTIVE = "active"
        private const val PACKAGE = "package.json"
        private const val MEDIA = "media.mp4"
        private const val CATALOG_PATH = "/catalog.json"
        private const val MAX_CATALOG_BYTES = 1_048_576
        private const val MAX_TIER = 1080
        const val PREFERENCES = "remote_themes"
        const val PREF_THEME_HOST = "theme_host"
        const val PREF_STATIC_HOST = "static_theme_host"

        /** Decode ownership is global: one pool for the process. */
        val staticPool = NativeStaticThemePool<Bitmap>({ it.allocationByteCount.toLong() }, { it.recycle() })

        private fun figureFile(asset: RemoteThemeCatalog.Asset) = "figure-${asset.sha256}"

        /** The theme host the settings point at; the official host by default. */
        fun themeHost(context: Context): String = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(PREF_THEME_HOST, "https://themes.example") ?: "https://themes.example"

        fun create(context: Context, accept: (JSONObject) -> Boolean = { true }): RemoteThemeRuntime {
            val app = context.applicationContext
            val renditions by lazy { TvThemeCompatibilityRenditions.load(app) }
            return RemoteThemeRuntime(
                File(app.filesDir, "remote-themes"), { themeHost(app) }, { renditions },
                app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(PREF_STATIC_HOST, PrivateStaticThemeProvider.ORIGIN) ?: PrivateStaticThemeProvider.ORIGIN,
                accept,
            ).also { it.publishAudioSource(false) }
        }

        /** The Banks runtime of a host; its manifests are those of [runtime]'s active theme. */
        fun banks(context: Context, runtime: RemoteThemeRuntime): RemoteThemeBanksRuntime = context.applicationContext.let { app ->
            RemoteThemeBanksRuntime({ themeHost(app) }, { runtime.store.activeSnapshot()?.theme?.banks })
        }
    }
}
