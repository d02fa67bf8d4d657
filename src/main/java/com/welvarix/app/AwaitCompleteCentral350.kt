package com.welvarix.app

import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

private const val TAG = "TQCentralReturn"
private const val PROBE_RETRY_MS = 100L
/** A registered root commit that sees no frame commit in this time gives the probe back. */
private const val COMMIT_WAIT_MS = 500L
private const val VISUAL_STATE_WAIT_MS = 1_000L

/**
 * Starts the reveal wait for a confirmed central return: a probe reads the page's presentation and
 * asks the WebView for a visual state; AwaitCompleteCentralVisualStateCallback continues once the
 * page has drawn up to it. One request is in flight at a time; the reveal deadline reveals
 * anyway when page or theme never compose.
 */
internal fun awaitCompleteCentral350(activity: MainActivity, ticket: TvCentralLiveReturnPolicy349.Ticket) {
    val requestInFlight = Ref.BooleanRef()
    val startedAt = SystemClock.uptimeMillis()
    val probe = Ref.ObjectRef<Runnable>()
    var requestId = 0L
    probe.element = Runnable {
        if (!awaitCompleteCentral350Current(activity, ticket) || requestInFlight.element) return@Runnable
        requestInFlight.element = true
        val selected = RestoredThemeSelection(activity.centralThemePreferences)()
        try {
            activity.web.evaluateJavascript(MainActivity.centralPresentationScript(activity.centralAuthDocument)) { raw ->
                if (!awaitCompleteCentral350Current(activity, ticket)) return@evaluateJavascript
                val presentation = MainActivity.parseCentralJson(raw)
                if (presentation == null) {
                    requestInFlight.element = false
                    awaitCompleteCentral350Schedule(activity, probe, ticket)
                    return@evaluateJavascript
                }
                val drawn = AwaitCompleteCentralVisualStateCallback(activity, ticket, requestInFlight, presentation, selected, probe, startedAt)
                val pending = object : WebView.VisualStateCallback() {
                    override fun onComplete(id: Long) {
                        if (activity.centralReturnVisualState350 !== this) return
                        activity.centralReturnVisualState350 = null
                        drawn.onComplete(id)
                    }
                }
                activity.centralReturnVisualState350 = pending
                // A WebView that never draws up to the request gives the probe back after a while.
                activity.mainHandler.postDelayed({
                    if (activity.centralReturnVisualState350 !== pending) return@postDelayed
                    activity.centralReturnVisualState350 = null
                    requestInFlight.element = false
                    awaitCompleteCentral350Schedule(activity, probe, ticket)
                }, VISUAL_STATE_WAIT_MS)
                // A WebView without a visual-state pipeline has nothing left to draw up to: continue at once.
                runCatching { activity.web.postVisualStateCallback(++requestId, pending) }.onFailure { pending.onComplete(requestId) }
            }
        } catch (error: Exception) {
            requestInFlight.element = false
            awaitCompleteCentral350Schedule(activity, probe, ticket)
        }
    }
    activity.mainHandler.post(probe.element)
    // Page or theme that never compose (or a page that never answers) must not keep central covered.
    activity.mainHandler.postDelayed({
        if (awaitCompleteCentral350Current(activity, ticket)) activity.finishCentralReturn349(ticket, "reveal-deadline")
    }, TvCentralLiveReturnPolicy349.REVEAL_DEADLINE_MS)
}

internal fun awaitCompleteCentral350Current(activity: MainActivity, ticket: TvCentralLiveReturnPolicy349.Ticket): Boolean =
    activity.centralLiveReturnPolicy349.current(ticket) && !activity.hostDisposed && !activity.isFinishing && !activity.isDestroyed

internal fun awaitCompleteCentral350Schedule(activity: MainActivity, probe: Ref.ObjectRef<Runnable>,
    ticket: TvCentralLiveReturnPolicy349.Ticket) {
    if (!awaitCompleteCentral350Current(activity, ticket)) return
    activity.mainHandler.postDelayed(probe.element, PROBE_RETRY_MS)
}

internal fun awaitCompleteCentral350Composed(activity: MainActivity, ticket: TvCentralLiveReturnPolicy349.Ticket,
    requestInFlight: Ref.BooleanRef, presentation: JSONObject, selected: String, probe: Ref.ObjectRef<Runnable>, startedAt: Long) {
    if (!awaitCompleteCentral350Current(activity, ticket)) return
    val document = activity.nativeThemeLastDocument
    val owner = activity.nativeThemeVideoController
    val composition = owner?.composition354()
    if (activity.centralThemePreferences.getString("selected", "original") != selected ||
        !activity.centralThemePresentationReady(presentation) || (owner != null && composition == null)
    ) {
        requestInFlight.element = false
        awaitCompleteCentral350Schedule(activity, probe, ticket)
        return
    }
    val finalPresentation = JSONObject(presentation.toString())
    val evidence = CentralReturnReady350.Evidence(
        if (owner != null) "native-video" else "root-draw",
        selected,
        document,
        SystemClock.uptimeMillis() - startedAt
    )
    if (owner != null && composition != null) {
        // The theme video must still show this composition when the root frame that shows the page commits.
        activity.clearCentralReturnRootCommit354()
        val commit = AwaitCompleteCentralCommitRunnable(
            activity, requestInFlight, owner, document, selected, owner.id, owner.key, owner.request,
            owner.generation, composition, finalPresentation, ticket, probe, evidence, startedAt
        )
        val observer = activity.window.decorView.viewTreeObserver
        val watchdog = Runnable {
            if (activity.centralReturnRootCommit354 !== commit) return@Runnable
            activity.clearCentralReturnRootCommit354()
            requestInFlight.element = false
            awaitCompleteCentral350Schedule(activity, probe, ticket)
        }
        activity.centralReturnRootCommit354 = commit
        activity.centralReturnRootCallback354 = watchdog
        activity.centralReturnRootObserver354 = observer
        observer.registerFrameCommitCallback(commit)
        activity.window.decorView.invalidate()
        activity.mainHandler.postDelayed(watchdog, COMMIT_WAIT_MS)
        return
    }
    activity.observeCentralRootDraw366(
        AwaitCompleteCentralPresentationCheck(activity, activity.web, document, selected, finalPresentation, ticket),
        ready = AwaitCompleteCentralRevealAction(requestInFlight, activity, finalPresentation, ticket, evidence, startedAt),
        fallback = AwaitCompleteCentralScheduleAction(requestInFlight, activity, probe, ticket)
    )
}

internal fun awaitCompleteCentral350Reveal(activity: MainActivity, finalPresentation: JSONObject,
    ticket: TvCentralLiveReturnPolicy349.Ticket, finalEvidence: CentralReturnReady350.Evidence, startedAt: Long) {
    if (!awaitCompleteCentral350Current(activity, ticket)) return
    if (!activity.finishCentralReturn349(ticket, "composed")) return
    Log.i(
        TAG,
        "phase=reveal epoch=${ticket.epoch} path=${finalEvidence.path} selected=${finalEvidence.selected} " +
            "document=${finalPresentation.optString("document")} composedAfter=${finalEvidence.composedAfterMs} " +
            "elapsed=${SystemClock.uptimeMillis() - startedAt}"
    )
}
