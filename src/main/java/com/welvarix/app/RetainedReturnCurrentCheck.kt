package com.welvarix.app

/**
 * Needs the request and deadline still current and the receiver's retained return current.
 */
class RetainedReturnCurrentCheck(private val receiver: MainActivity, private val route: MainActivity.CentralRoute351?, private val activity: MainActivity, private val expectedRequest: Long, private val returnDeadlineUptime362: Long) : () -> Boolean { override fun invoke(): Boolean = current380(activity, route, expectedRequest, returnDeadlineUptime362) && receiver.retainedRosterReturnCurrent380(route) }
