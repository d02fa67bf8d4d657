/*
 * Runnable that holds a footer-capture request's arguments and, when run, forwards all of them to
 * MainActivity.captureFooterOnMainThread.
 */
package com.welvarix.app

import android.graphics.Bitmap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class FooterCaptureTask(
    val activity: MainActivity,
    val settled: AtomicBoolean,
    val stamp: Long,
    val key: String,
    val onDone: () -> Unit,
    val result: AtomicReference<Pair<Bitmap, String>?>,
    val latch: CountDownLatch
) : Runnable {
    /**
     * The result reference and latch go on as the same objects, so the creator and the handler
     * share them.
     */
    override fun run() = MainActivity.captureFooterOnMainThread(activity, settled, stamp, key, onDone, result, latch)
}
