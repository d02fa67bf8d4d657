package com.welvarix.app

import android.os.SystemClock
import android.util.Log
import org.json.JSONObject

// Completes the retained roster return only when the packet is valid and its geometry matches the one captured before; otherwise falls back.
class RetainedReturnPacketHandler(private val before: JSONObject, private val receiver: MainActivity, private val expectedRequest: Long, private val startedAt380: Long, private val activity: MainActivity, private val route: MainActivity.CentralRoute351?, private val returnDeadlineUptime362: Long, private val lease: MainActivity.RosterReturnLease380?) : (JSONObject?) -> Unit { override fun invoke(packet: JSONObject?) { if (!current380(activity, route, expectedRequest, returnDeadlineUptime362)) return; if (!validPacket(activity, route, lease, expectedRequest, returnDeadlineUptime362, packet) || packet!!.optString("geometry") != before.optString("geometry") || !receiver.dataRosterPresentationReady(packet)) { fallback362(activity, route, expectedRequest, returnDeadlineUptime362, "packet-after"); return }; if (current380(activity, route, expectedRequest, returnDeadlineUptime362) && receiver.completeReturn351(packet)) Log.i("TQCentralNav351", "phase=roster-return-ready request=$expectedRequest elapsedMs=${SystemClock.elapsedRealtime()-startedAt380}") } }
