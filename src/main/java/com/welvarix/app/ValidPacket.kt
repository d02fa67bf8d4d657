package com.welvarix.app

import org.json.JSONObject

/** Nullable form of [MainActivity.resumeRetainedRosterReturn380ValidPacket]; false for a null route or lease. */
fun validPacket(activity: MainActivity, route: MainActivity.CentralRoute351?, lease: MainActivity.RosterReturnLease380?, expectedRequest: Long, returnDeadlineUptime362: Long, packet: JSONObject?): Boolean =
    route != null && lease != null &&
        MainActivity.resumeRetainedRosterReturn380ValidPacket(activity, route, lease, expectedRequest, returnDeadlineUptime362, packet)
