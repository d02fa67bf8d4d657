package com.welvarix.app

internal class TvLivePreparationProvider : () -> TvLivePreparation {
    /**
     * Builds a new TvLivePreparation on every call, never a shared one.
     */
    override fun invoke(): TvLivePreparation = TvLivePreparation()
}
