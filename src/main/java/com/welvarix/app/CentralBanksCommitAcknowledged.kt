/*
 * Binds a token and transaction id so that a runtime and snapshot supplied later can be passed to
 * commit, returning its Boolean.
 */
package com.welvarix.app

internal class CentralBanksCommitAcknowledged(
    private val token: String,
    private val txId: String
) : Function2<RemoteThemeBanksRuntime, RemoteThemeBanksRuntime.Snapshot, Boolean> {
    override fun invoke(
        actor: RemoteThemeBanksRuntime,
        frame: RemoteThemeBanksRuntime.Snapshot
    ): Boolean = actor.commit(token, txId, frame)
}
