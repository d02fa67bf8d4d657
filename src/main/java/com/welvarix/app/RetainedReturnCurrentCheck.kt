/*
 * True only while retainedReturnCurrent holds for this request and deadline, and the receiver's
 * retained roster lease for route is still current.
 */
package com.welvarix.app

class RetainedReturnCurrentCheck(private val receiver: MainActivity, private val route: MainActivity.CentralRoute?, private val activity: MainActivity, private val expectedRequest: Long, private val returnDeadlineUptime: Long) : () -> Boolean { override fun invoke(): Boolean = retainedReturnCurrent(activity, route, expectedRequest, returnDeadlineUptime) && receiver.retainedRosterLeaseCurrent(route) }
