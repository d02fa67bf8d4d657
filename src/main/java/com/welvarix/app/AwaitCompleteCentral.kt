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
internal fun awaitCompleteCentral(activity: MainActivity, ticket: TvCentralLiveReturnPolicy.Ticket) {
    val requestInFlight = Ref.BooleanRef()
    val startedAt = SystemClock.uptimeMillis()
    val probe = Ref.ObjectRef<Runnable>()
    var requestId = 0L
    probe.element = Runnable {
        if (!awaitCompleteCentralCurrent(activity, ticket) || requestInFlight.element) return@Runnable
        requestInFlight.element = true
        val selected = RestoredThemeSelection(activity.centralThemePreferences)()
        try {
            activity.web.evaluateJavascript(MainActivity.centralPresentationScript(activity.centralAuthDocument)) { raw ->
                if (!awaitCompleteCentralCurrent(activity, ticket)) return@evaluateJavascript
                val presentation = MainActivity.parseCentralJson(raw)
                if (presentation == null) {
                    requestInFlight.element = false
                    awaitCompleteCentralSchedule(activity, probe, ticket)
                    return@evaluateJavascript
                }
                val drawn = AwaitCompleteCentralVisualStateCallback(activity, ticket, requestInFlight, presentation, selected, probe, startedAt)
                val pending = object : WebView.VisualStateCallback() {
                    override fun onComplete(id: Long) {
                        if (activity.centralReturnVisualState !== this) return
                        activity.centralReturnVisualState = null
                        drawn.onComplete(id)
                    }
                }
                activity.centralReturnVisualState = pending
                // A WebView that never draws up to the request gives the probe back after a while.
                activity.mainHandler.postDelayed({
                    if (activity.centralReturnVisualState !== pending) return@postDelayed
                    activity.centralReturnVisualState = null
                    requestInFlight.element = false
                    awaitCompleteCentralSchedule(activity, probe, ticket)
                }, VISUAL_STATE_WAIT_MS)
                // A WebView without a visual-state pipeline has nothing left to draw up to: continue at once.
                runCatching { activity.web.postVisualStateCallback(++requestId, pending) }.onFailure { pending.onComplete(requestId) }
            }
        } catch (error: Exception) {
            requestInFlight.element = false
            awaitCompleteCentralSchedule(activity, probe, ticket)
        }
    }
    activity.mainHandler.post(probe.element)
    // Page or theme that never compose (or a page that never answers) must not keep central covered.
    activity.mainHandler.postDelayed({
        if (awaitCompleteCentralCurrent(activity, ticket)) activity.finishCentralReturn(ticket, "reveal-deadline")
    }, TvCentralLiveReturnPolicy.REVEAL_DEADLINE_MS)
}

internal fun awaitCompleteCentralCurrent(activity: MainActivity, ticket: TvCentralLiveReturnPolicy.Ticket): Boolean =
    activity.centralLiveReturnPolicy.current(ticket) && !activity.hostDisposed && !activity.isFinishing && !activity.isDestroyed

internal fun awaitCompleteCentralSchedule(activity: MainActivity, probe: Ref.ObjectRef<Runnable>,
    ticket: TvCentralLiveReturnPolicy.Ticket) {
    if (!awaitCompleteCentralCurrent(activity, ticket)) return
    activity.mainHandler.postDelayed(probe.element, PROBE_RETRY_MS)
}

internal fun awaitCompleteCentralComposed(activity: MainActivity, ticket: TvCentralLiveReturnPolicy.Ticket,
    requestInFlight: Ref.BooleanRef, presentation: JSONObject, selected: String, probe: Ref.ObjectRef<Runnable>, startedAt: Long) {
    if (!awaitCompleteCentralCurrent(activity, ticket)) return
    val document = activity.nativeThemeLastDocument
    val owner = activity.nativeThemeVideoController
    val composition = owner?.composition()
    if (activity.centralThemePreferences.getString("selected", "original") != selected ||
        !activity.centralThemePresentationReady(presentation) || (owner != null && composition == null)
    ) {
        requestInFlight.element = false
        awaitCompleteCentralSchedule(activity, probe, ticket)
        return
    }
    val finalPresentation = JSONObject(presentation.toString())
    val evidence = CentralReturnReady.Evidence(
        if (owner != null) "native-video" else "root-draw",
        selected,
        document,
        SystemClock.uptimeMillis() - startedAt
    )
    if (owner != null && composition != null) {
        // The theme video must still show this composition when the root frame that shows the page commits.
        activity.clearCentralReturnRootCommit()
        val commit = AwaitCompleteCentralCommitRunnable(
            activity, requestInFlight, owner, document, selected, owner.id, owner.key, owner.request,
            owner.generation, composition, finalPresentation, ticket, probe, evidence, startedAt
        )
        val observer = activity.window.decorView.viewTreeObserver
        val watchdog = Runnable {
            if (activity.centralReturnRootCommit !== commit) return@Runnable
            activity.clearCentralReturnRootCommit()
            requestInFlight.element = false
            awaitCompleteCentralSchedule(activity, probe, ticket)
        }
        activity.centralReturnRootCommit = commit
        activity.centralReturnRootCallback = watchdog
        activity.centralReturnRootObserver = observer
        observer.registerFrameCommitCallback(commit)
        activity.window.decorView.invalidate()
        activity.mainHandler.postDelayed(watchdog, COMMIT_WAIT_MS)
        return
    }
    activity.observeCentralRootDraw(
        AwaitCompleteCentralPresentationCheck(activity, activity.web, document, selected, finalPresentation, ticket),
        ready = AwaitCompleteCentralRevealAction(requestInFlight, activity, finalPresentation, ticket, evidence, startedAt),
        fallback = AwaitCompleteCentralScheduleAction(requestInFlight, activity, probe, ticket)
    )
}

internal fun awaitCompleteCentralReveal(activity: MainActivity, finalPresentation: JSONObject,
    ticket: TvCentralLiveReturnPolicy.Ticket, finalEvidence: CentralReturnReady.Evidence, startedAt: Long) {
    if (!awaitCompleteCentralCurrent(activity, ticket)) return
    if (!activity.finishCentralReturn(ticket, "composed")) return
    Log.i(
        TAG,
        "phase=reveal epoch=${ticket.epoch} path=${finalEvidence.path} selected=${finalEvidence.selected} " +
            "document=${finalPresentation.optString("document")} composedAfter=${finalEvidence.composedAfterMs} " +
            "elapsed=${SystemClock.uptimeMillis() - startedAt}"
    )
}
