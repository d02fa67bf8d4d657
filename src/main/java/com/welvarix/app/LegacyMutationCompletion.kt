/*
 * Finishes a legacy mutation, which counts as accepted only if accepted is true and current()
 * still holds. With a reserved lease the controller decides; without one, acceptance runs the
 * callback directly.
 */
package com.welvarix.app

import kotlin.jvm.internal.Ref

/**
 * completed is set on either branch; dataRosterSyncLegacyOwner runs only after a true result.
 */
class LegacyMutationCompletion(private val reservation: Ref.ObjectRef<RosterRuntimeController.LegacyMutation?>, private val accepted: Boolean, private val current: () -> Boolean, private val controller: RosterRuntimeController?, private val completed: Ref.BooleanRef, private val activity: MainActivity) : () -> Boolean { override fun invoke(): Boolean { val lease = reservation.element; val acceptedFinal = accepted && current(); val callback = LegacyMutationAcceptedCallback(activity); val ok = if (lease != null) controller!!.finishLegacyMutation(lease, acceptedFinal, callback) else { if (acceptedFinal) callback(); acceptedFinal }; completed.element = true; if (ok) activity.dataRosterSyncLegacyOwner(); return ok } }
