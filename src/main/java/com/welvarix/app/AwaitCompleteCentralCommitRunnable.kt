/*
 * When run, this posted commit clears the activity's pending commit, callback and observer slots
 * and releases the shared in-flight flag. It then checks that the ticket, video controller, last
 * document, stored selection, composition and presentation readiness all still match the values
 * captured for the request. On any mismatch it hands back to awaitCompleteCentralSchedule with the
 * same probe reference. Otherwise it logs the epoch and generation and calls
 * awaitCompleteCentralReveal.
 */
package com.welvarix.app

import android.util.Log
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Posted commit for one reveal attempt; identity against centralReturnRootCommit decides
 * whether it still owns that attempt.
 */
internal class AwaitCompleteCentralCommitRunnable(
    private val activity: MainActivity,
    private val requestInFlight: Ref.BooleanRef,
    private val owner: NativeThemeVideoController?,
    private val document: String,
    private val selected: String,
    private val id: String,
    private val key: String,
    private val request: String,
    private val generation: Long,
    private val composition: NativeThemeTextureFrame.Ticket,
    private val finalPresentation: JSONObject,
    private val ticket: TvCentralLiveReturnPolicy.Ticket,
    private val probe: Ref.ObjectRef<Runnable>,
    private val finalEvidence: CentralReturnReady.Evidence,
    private val startedAt: Long
) : Runnable {
    override fun run() {
        // Only the most recently registered commit may proceed.
        if (activity.centralReturnRootCommit !== this) return
        // The slots and the flag are reset before any check, so every exit below leaves no pending
        // commit behind and a later probe is free to issue a new request.
        activity.centralReturnRootCommit = null
        activity.centralReturnRootCallback = null
        activity.centralReturnRootObserver = null
        requestInFlight.element = false
        // A ticket that is no longer current ends the attempt here, without scheduling another
        // probe.
        if (!awaitCompleteCentralCurrent(activity, ticket)) return
        // Anything changed since the request started: probe again instead of revealing.
        if (activity.nativeThemeVideoController !== owner || activity.nativeThemeLastDocument != document ||
            activity.centralThemePreferences.getString(
                "selected",
                "original"
            ) != selected || owner?.matchesCurrentComposition(
                id,
                key,
                request,
                generation,
                composition
            ) != true || !activity.centralThemePresentationReady(finalPresentation)
        ) {
            awaitCompleteCentralSchedule(activity, probe, ticket)
            return
        }
        Log.i(
            "TQCentralReturn",
            "phase=joint-root-committed epoch=${ticket.epoch} generation=$generation"
        )
        awaitCompleteCentralReveal(
            activity,
            finalPresentation,
            ticket,
            finalEvidence,
            startedAt
        )
    }
}
