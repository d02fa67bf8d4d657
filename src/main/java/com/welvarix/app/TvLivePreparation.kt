package com.welvarix.app

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong

/** Single-thread, generation-owned scheduler for TV live preparation work. */
class TvLivePreparation(
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tq-tv-live-prepare389").apply { priority = Thread.NORM_PRIORITY - 1 }
    },
) {
    private val generation = AtomicLong()
    private var closed = false
    private var pending: Future<*>? = null

    /**
     * Submits one typed preparation request. Success and failure callbacks are dispatched through
     * [dispatch], constrained again to the submitted generation and [accept] predicate.
     * Cancelling or closing never calls the callbacks.
     */
    @Synchronized
    fun <T> submit(
        dispatch: (() -> Unit) -> Unit,
        accept: () -> Boolean,
        prepare: (shouldContinue: () -> Boolean) -> T,
        ready: (T) -> Unit,
        failed: (Exception) -> Unit,
    ): Boolean {
        if (closed) return false

        // Bumping the generation before cancelling makes the previous request's shouldContinue
        // false even if its task ignores the interrupt, so its callbacks are dropped.
        val ticket = generation.incrementAndGet()
        pending?.cancel(true)

        val shouldContinue = {
            generation.get() == ticket && !Thread.currentThread().isInterrupted
        }
        try {
            pending = worker.submit(Runnable {
                try {
                    // The task may start after a newer submit or cancel while it waited in the
                    // queue.
                    if (!shouldContinue()) return@Runnable
                    val value = prepare(shouldContinue)
                    if (!shouldContinue()) return@Runnable
                    dispatch {
                        // Checked again on the dispatch side because cancel can run between
                        // posting and running this callback.
                        if (generation.get() == ticket && accept()) ready(value)
                    }
                } catch (_: CancellationException) {
                    // Cooperative disposal is not an actionable failure.
                } catch (_: InterruptedException) {
                    // Restore the interrupt flag so the worker thread still sees it.
                    Thread.currentThread().interrupt()
                } catch (t: Exception) {
                    // A failure from a superseded or interrupted request is never reported.
                    if (shouldContinue()) dispatch {
                        if (generation.get() == ticket && accept()) failed(t)
                    }
                }
            })
            return true
        } catch (e: RejectedExecutionException) {
            // Only report synchronous rejection as failure when this call is still current.
            if (generation.get() == ticket) dispatch {
                if (generation.get() == ticket && accept()) failed(e)
            }
            return false
        }
    }

    /** Invalidates all published and pending operations and interrupts any in-flight preparation. */
    @Synchronized
    fun cancel() {
        // Queued dispatch callbacks compare against this counter, so they drop too.
        generation.incrementAndGet()
        pending?.cancel(true)
        pending = null
    }

    /** Terminal teardown; later submits are refused. */
    @Synchronized
    fun close() {
        if (closed) return
        // Set before teardown so later submits return false.
        closed = true
        cancel()
        worker.shutdownNow()
    }
}
