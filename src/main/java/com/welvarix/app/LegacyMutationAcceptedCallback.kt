/*
 * On acceptance, this invalidates the motion return, bumps dataRosterIntent and sets the
 * legacy-handoff flag.
 */
package com.welvarix.app

class LegacyMutationAcceptedCallback(private val activity: MainActivity) : () -> Unit { override fun invoke() { activity.invalidateRosterMotionReturn(); activity.dataRosterIntent.incrementAndGet(); activity.dataRosterLegacyHandoff = true } }
