package com.welvarix.app

/**
 * When run, forwards the captured position, timing and attempt values to lambdaRunnable146.
 */
public final class NativeLiveActivityRunnable146(
  private val activity: NativeLiveActivity,
  private val generation: Long,
  private val position: Int,
  private val startedAt: Long,
  private val deadline: Long,
  private val attempt: Int
) : Runnable { override fun run() = NativeLiveActivity.lambdaRunnable146(activity, generation, position, startedAt, deadline, attempt) }
