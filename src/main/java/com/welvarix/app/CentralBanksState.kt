/*
 * Captures only a token and, when invoked, returns the runtime's state string for that token and
 * the given snapshot.
 */
package com.welvarix.app

internal class CentralBanksState(
    private val token: String
) : Function2<RemoteThemeBanksRuntime, RemoteThemeBanksRuntime.Snapshot, String> {
    override fun invoke(
        actor: RemoteThemeBanksRuntime,
        frame: RemoteThemeBanksRuntime.Snapshot
    ): String = actor.state(token, frame)
}
