package com.welvarix.app

import android.os.SystemClock
import android.util.Log
import org.json.JSONObject

// Completes the retained roster return only when the packet is valid and its geometry matches the one captured before; otherwise falls back.
class RetainedReturnPacketHandler(private val before: JSONObject, private val receiver: MainActivity, private val expectedRequest: Long, private val startedAt: Long, private val activity: MainActivity, private val route: MainActivity.CentralRoute?, private val returnDeadlineUptime: Long, private val lease: MainActivity.RosterReturnLease?) : (JSONObject?) -> Unit { override fun invoke(packet: JSONObject?) { if (!retainedReturnCurrent(activity, route, expectedRequest, returnDeadlineUptime)) return; if (!retainedReturnValidPacket(activity, route, lease, expectedRequest, returnDeadlineUptime, packet) || packet!!.optString("geometry") != before.optString("geometry") || !receiver.dataRosterPresentationReady(packet)) { retainedReturnFallback(activity, route, expectedRequest, returnDeadlineUptime, "packet-after"); return }; if (retainedReturnCurrent(activity, route, expectedRequest, returnDeadlineUptime) && receiver.completeRetainedReturn(packet)) Log.i("TQCentralNav351", "phase=roster-return-ready request=$expectedRequest elapsedMs=${SystemClock.elapsedRealtime()-startedAt}") } }
