/*
 * Holds five proof arguments (token, transaction id, bank id, phase and bankJsonSha256) and
 * forwards them with the snapshot to the runtime's proof call, returning its string.
 */
package com.welvarix.app

internal class CentralBanksProof(
    private val token: String,
    private val txId: String,
    private val bankId: String,
    private val phase: String,
    private val bankJsonSha256: String
) : Function2<RemoteThemeBanksRuntime, RemoteThemeBanksRuntime.Snapshot, String> {
    override fun invoke(
        actor: RemoteThemeBanksRuntime,
        frame: RemoteThemeBanksRuntime.Snapshot
    ): String = actor.proof(token, txId, bankId, phase, bankJsonSha256, frame)
}
