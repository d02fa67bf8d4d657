package com.welvarix.app

internal class TvLivePreparationProvider : () -> TvLivePreparation389 {
    /**
     * Builds a new TvLivePreparation389 on every call, never a shared one.
     */
    override fun invoke(): TvLivePreparation389 = TvLivePreparation389()
}
