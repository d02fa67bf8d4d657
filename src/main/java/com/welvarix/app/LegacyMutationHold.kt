package com.welvarix.app

import kotlin.jvm.internal.Ref

// Reserves the legacy mutation and, when asked, releases native theme audio/video; undoes the reservation if that release fails.
class LegacyMutationHold(private val current: () -> Boolean, private val controller: RosterRuntimeController?, private val token: String, private val id: String, private val reservation: Ref.ObjectRef<RosterRuntimeController.LegacyMutation?>, private val releaseLegacy: Boolean, private val activity: MainActivity) : () -> Boolean { override fun invoke(): Boolean { if (!current()) return false; val lease = if (controller != null) controller.beginLegacyMutation(token, id) else null; if (controller != null && lease == null) return false; reservation.element = lease; if (releaseLegacy && (!activity.stopNativeThemeAudio("package-mutation") || !activity.releaseNativeThemeVideo("clear"))) { if (lease != null) controller!!.finishLegacyMutation(lease, false); reservation.element = null; return false }; return true } }
