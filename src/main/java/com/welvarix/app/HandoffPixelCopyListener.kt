/*
 * Adapts a PixelCopy completion to the handoff flow. The listener stores the target bitmap, three
 * outcome callbacks, a finishing Runnable, the generation, the start time and deadline, and the
 * mutable done flag. It then hands all of them with the copy result to onHandoffPixelCopyFinished.
 */
package com.welvarix.app

import android.graphics.Bitmap
import android.view.PixelCopy
import kotlin.jvm.internal.Ref

    internal class HandoffPixelCopyListener(
        private val activity: MainActivity,
        private val onFinished: Runnable,
        private val generation: Long,
        private val bitmap: Bitmap,
        private val onCaptured: () -> Unit,
        private val pinned: Boolean,
        private val onSkipped: () -> Unit,
        private val onFailed: () -> Unit,
        private val startedAt: Long,
        private val deadline: Long,
        private val done: Ref.BooleanRef
    ) : PixelCopy.OnPixelCopyFinishedListener {
        /**
         * copyResult is the PixelCopy status code, such as PixelCopy.SUCCESS, and this method
         * interprets none of it itself.
         */
        override fun onPixelCopyFinished(copyResult: Int) {
            onHandoffPixelCopyFinished(
                activity,
                onFinished,
                generation,
                bitmap,
                onCaptured,
                pinned,
                onSkipped,
                onFailed,
                startedAt,
                deadline,
                done,
                copyResult
            )
        }
    }
