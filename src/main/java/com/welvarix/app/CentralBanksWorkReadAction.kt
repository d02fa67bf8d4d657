/*
 * Forms the inner step of the gated banks work. With requireOwner set and a snapshot that is no
 * longer current, it returns unavailable without running the action. Otherwise it passes the
 * action the activity's runtime and the snapshot.
 */
package com.welvarix.app

class CentralBanksWorkReadAction(
    private val requireOwner: Boolean,
    private val activity: MainActivity,
    private val frame: RemoteThemeBanksRuntime.Snapshot,
    private val action: (RemoteThemeBanksRuntime, RemoteThemeBanksRuntime.Snapshot) -> Any,
    private val unavailable: Any
) : () -> Any {
    override fun invoke(): Any =
        if (requireOwner && !activity.centralBanksReadCurrent(frame)) unavailable else
            action(activity.centralBanksRuntime(), frame)
}
