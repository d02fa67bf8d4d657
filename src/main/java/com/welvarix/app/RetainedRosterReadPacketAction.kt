/*
 * Used as the ready action in RetainedRosterVisualStateCallback, it reads the roster return packet
 * and hands every captured value, including the before packet, to a RetainedReturnPacketHandler.
 */
package com.welvarix.app

import org.json.JSONObject

internal class RetainedRosterReadPacketAction(
    private val before: JSONObject,
    private val host: MainActivity,
    private val expectedRequest: Long,
    private val startedAt: Long,
    private val activity: MainActivity,
    private val route: MainActivity.CentralRoute,
    private val returnDeadlineUptime: Long,
    private val lease: MainActivity.RosterReturnLease,
) : () -> Unit {
        override fun invoke() {
            // The handler's arguments are positional, so their order must match
            // RetainedReturnPacketHandler's parameters.
            MainActivity.readRosterReturnPacket(
                activity,
                RetainedReturnPacketHandler(
                    before,
                    host,
                    expectedRequest,
                    startedAt,
                    activity,
                    route,
                    returnDeadlineUptime,
                    lease,
                ),
            )
        }
    }
