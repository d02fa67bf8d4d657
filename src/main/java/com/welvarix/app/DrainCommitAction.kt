package com.welvarix.app

internal class DrainCommitAction(
  private val runtime: RemoteThemeRuntime,
  private val job: RemoteThemeRuntime.Job,
) : Function0<Unit> {
  override fun invoke() {
    // Runs before the stage record and both commits, so this check gates every write below.
    runtime.requireCurrent(job)
    runtime.diagnostics.stage(job.transfer.generation, "package-commit")
    if (job.transfer.variant.isHostedStream) {
      runtime.store.commitHosted(job.transfer)
    } else {
      runtime.store.commit(job.transfer)
    }
    // Appearance-only swaps rebind the figure store to the active snapshot's directory.
    if (job.transfer.appearanceOnly) {
      val previousSnapshot = runtime.store.activeSnapshot()
      // No rebind when there is no active snapshot or it has no figures.
      previousSnapshot?.theme?.appearance?.figures?.let { figures ->
        runtime.figureStore.rebind(
          job.transfer.directory,
          previousSnapshot.directory,
          figures,
        )
      }
    }
    // Runs only after the commit above, so the audio source is published from the committed
    // package.
    if (!job.transfer.appearanceOnly) {
      // Only a whole-theme change republishes the audio source.
      runtime.publishAudioSource(false)
    }
  }
}
