package com.welvarix.app

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The theme page's Banks: a verified manifest per document Snapshot, and its state/prepare/proof/commit calls. */
class RemoteThemeBanksRuntime internal constructor(
    private val hostBase: () -> String,
    private val identity: () -> BanksRepresentationIdentity? = { null },
) {
    /** The theme page document a Snapshot belongs to, by the nonce RemoteThemeDocumentGate issued. */
    class Host internal constructor(val documentNonce: String)

    /** A verified Banks manifest: bank id to the SHA-256 of its bank JSON. */
    class Source internal constructor(val identity: BanksRepresentationIdentity, internal val banks: Map<String, String>)

    class Snapshot internal constructor(val host: Host, val source: Source, internal val generation: Long)

    private class Transaction(val token: String, val bankId: String, val generation: Long) {
        val proofs = HashMap<String, String>()
        var failed = false
    }

    private var generation = 0L
    private var current: Snapshot? = null
    private var admitted: PresentationBanksFetchBoundary.VerifiedCachedBody? = null
    private val transactions = HashMap<String, Transaction>()
    private val committed = LinkedHashMap<String, String>()

    /** Fetches [identity]'s manifest and makes a Snapshot for [documentNonce] current. Throws when it is rejected. */
    fun open(documentNonce: String, identity: BanksRepresentationIdentity, cancelled: () -> Boolean = { false }): Snapshot {
        val body = fetch(identity, cancelled)
        val banks = JSONObject(String(body, Charsets.UTF_8)).getJSONArray("banks").let { list ->
            (0 until list.length()).associate { i ->
                val bank = list.getJSONObject(i)
                val id = bank.getString("id"); val sha = bank.getString("sha256")
                require(RemoteThemeCatalog.validId(id) && sha.matches(Regex("^[a-f0-9]{64}$")))
                id to sha
            }
        }
        synchronized(this) {
            generation += 1L
            transactions.clear(); committed.clear()
            Log.i(TAG, "phase=banks-open generation=$generation banks=${banks.size}")
            return Snapshot(Host(documentNonce), Source(identity, banks), generation).also { current = it }
        }
    }

    @Synchronized fun current(): Snapshot? = current

    /** The current Snapshot of [document], opened from the active theme's manifest when it has none; null if rejected. */
    fun snapshot(document: String): Snapshot? {
        if (document.isEmpty()) return null
        val manifest = identity() ?: return null
        // After a theme change the old manifest's Snapshot is not reused.
        synchronized(this) { current?.takeIf { it.host.documentNonce == document && it.source.identity == manifest }?.let { return it } }
        return runCatching { open(document, manifest) }
            .onFailure { Log.i(TAG, "phase=banks-rejected error=${it.javaClass.simpleName}") }.getOrNull()
    }

    @Synchronized fun isCurrent(frame: Snapshot): Boolean = frame === current

    @Synchronized
    fun state(token: String, frame: Snapshot): String = JSONObject()
        .put("current", isCurrent(frame)).put("generation", frame.generation)
        .put("banks", JSONArray(frame.source.banks.keys.map { id ->
            JSONObject().put("id", id).put("committed", frame === current && committed[id] == frame.source.banks[id])
        }))
        .put("pending", JSONArray(transactions.filter { it.value.token == token && it.value.generation == frame.generation }.keys.toList()))
        .toString()

    @Synchronized
    fun prepare(token: String, bankId: String, frame: Snapshot): String {
        if (!isCurrent(frame)) return failure("stale")
        if (token.isEmpty() || bankId !in frame.source.banks) return failure("unknown-bank")
        val txId = UUID.randomUUID().toString()
        transactions[txId] = Transaction(token, bankId, frame.generation)
        return JSONObject().put("ok", true).put("txId", txId).put("bankId", bankId)
            .put("phases", JSONArray(PHASES.toList())).toString()
    }

    /** Records the page's proof that [bankId] in [phase] was read with the bank JSON hash [bankJsonSha256]. */
    @Synchronized
    fun proof(token: String, txId: String, bankId: String, phase: String, bankJsonSha256: String, frame: Snapshot): String {
        val tx = transactions[txId]
        if (!isCurrent(frame) || tx == null || tx.generation != frame.generation) return failure("stale")
        if (tx.token != token || tx.bankId != bankId || phase !in PHASES) return failure("mismatch")
        // A wrong hash poisons the transaction, so a later correct proof cannot commit it.
        if (bankJsonSha256 != frame.source.banks[bankId]) { tx.failed = true; return failure("hash") }
        tx.proofs[phase] = bankJsonSha256
        return JSONObject().put("ok", true).put("txId", txId).put("phase", phase).toString()
    }

    /** True only when every phase of [txId] was proven for this token on the current Snapshot. */
    @Synchronized
    fun commit(token: String, txId: String, frame: Snapshot): Boolean {
        val tx = transactions[txId] ?: return false
        if (!isCurrent(frame) || tx.generation != frame.generation || tx.token != token) return false
        transactions.remove(txId)
        if (tx.failed || tx.proofs.keys != PHASES) return false
        committed[tx.bankId] = tx.proofs.getValue(PHASES.first())
        Log.i(TAG, "phase=banks-commit generation=${frame.generation} bank=${tx.bankId}")
        return true
    }

    private fun fetch(identity: BanksRepresentationIdentity, cancelled: () -> Boolean): ByteArray {
        // The If-None-Match is only sent when an admitted body for this exact identity can answer a 304.
        val reuse = synchronized(this) { admitted?.takeIf { it.identity == identity && identity.etag != null } }
        val connection = URL(hostBase().trimEnd('/') + identity.path).openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("X-Presentation-Contract", identity.presentationContract.toString())
            reuse?.let { connection.setRequestProperty("If-None-Match", identity.etag) }
            val expiresAt = System.nanoTime() + 20_000_000_000L
            return when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> connection.inputStream.use {
                    PresentationBanksFetchBoundary.readWhole(it, identity, expiresAt, cancelled)
                }.also { body -> synchronized(this) { admitted = PresentationBanksFetchBoundary.VerifiedCachedBody(identity, body) } }
                HttpURLConnection.HTTP_NOT_MODIFIED -> PresentationBanksFetchBoundary.bodyFor304(
                    identity, identity.copy(etag = connection.getHeaderField("ETag")),
                    PresentationBanksWire.metadata(connection), PresentationBanksWire.acknowledgement(connection), reuse,
                )
                else -> throw IOException("Banks manifest status ${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun failure(reason: String) = JSONObject().put("ok", false).put("error", reason).toString()

    companion object {
        private const val TAG = "TQCentralTheme"
        /** Phases a transaction must prove before it commits, in order. */
        private val PHASES = linkedSetOf("loaded", "applied")
    }
}
