/*
 * Defers rosterMotionReturnCurrent for one captured RosterMotionReturn value and returns its
 * Boolean.
 */
package com.welvarix.app

internal class RosterMotionReturnCheck(
    private val activity: MainActivity,
    private val value: MainActivity.RosterMotionReturn
) : Function0<Boolean> {
    override fun invoke(): Boolean = activity.rosterMotionReturnCurrent(value)
}
