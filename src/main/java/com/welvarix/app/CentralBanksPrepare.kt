/*
 * Captures a token and bank id, then on invocation asks the given runtime to prepare against the
 * supplied snapshot, returning its string.
 */
package com.welvarix.app

internal class CentralBanksPrepare(
    private val token: String,
    private val bankId: String
) : Function2<RemoteThemeBanksRuntime, RemoteThemeBanksRuntime.Snapshot, String> {
    override fun invoke(
        actor: RemoteThemeBanksRuntime,
        frame: RemoteThemeBanksRuntime.Snapshot
    ): String = actor.prepare(token, bankId, frame)
}
