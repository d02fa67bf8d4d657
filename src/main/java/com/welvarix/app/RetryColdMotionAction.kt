/*
 * Retries a cold clip after the cover only while the current check passes, and passes that same
 * check on so the controller can test it again.
 */
package com.welvarix.app

import org.json.JSONObject

internal class RetryColdMotionAction(
    private val current: () -> Boolean,
    private val controller: RosterRuntimeController,
    private val document: String,
    private val frozenProof: JSONObject,
) : () -> Unit {
        override fun invoke() {
            if (!current()) {
                return
            }
            controller.retryColdClipAfterCover(
                document,
                frozenProof.optString("id"),
                frozenProof.optString("assetKey"),
                frozenProof.optLong("generation"),
                frozenProof.optLong("ticket"),
                current,
            )
        }
    }
