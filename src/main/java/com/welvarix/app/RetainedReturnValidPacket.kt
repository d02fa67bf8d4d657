package com.welvarix.app

import org.json.JSONObject

/** Nullable form of [MainActivity.resumeRetainedRosterReturnValidPacket]; false for a null route or lease. */
fun retainedReturnValidPacket(activity: MainActivity, route: MainActivity.CentralRoute?, lease: MainActivity.RosterReturnLease?, expectedRequest: Long, returnDeadlineUptime: Long, packet: JSONObject?): Boolean =
    route != null && lease != null &&
        MainActivity.resumeRetainedRosterReturnValidPacket(activity, route, lease, expectedRequest, returnDeadlineUptime, packet)
