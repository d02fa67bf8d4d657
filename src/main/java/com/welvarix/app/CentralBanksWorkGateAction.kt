/*
 * Runs a banks-runtime action only while the document gate allows the given document. The owner
 * check is delegated to CentralBanksWorkReadAction. If the gate yields null, the caller receives
 * the supplied unavailable value.
 */
package com.welvarix.app

class CentralBanksWorkGateAction(
    private val activity: MainActivity,
    private val document: String,
    private val unavailable: Any,
    private val requireOwner: Boolean,
    private val frame: RemoteThemeBanksRuntime.Snapshot,
    private val action: (RemoteThemeBanksRuntime, RemoteThemeBanksRuntime.Snapshot) -> Any
) : () -> Any {
    override fun invoke(): Any = activity.centralThemeDocumentGate.withAllowed(
        document,
        CentralBanksWorkReadAction(
            requireOwner,
            activity,
            frame,
            action,
            unavailable
        )
    ) ?: unavailable
}
