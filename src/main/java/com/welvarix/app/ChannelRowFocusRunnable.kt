package com.welvarix.app

/**
 * When run, forwards the captured position, timing and attempt values to attemptChannelRowFocus.
 */
public final class ChannelRowFocusRunnable(
  private val activity: NativeLiveActivity,
  private val generation: Long,
  private val position: Int,
  private val startedAt: Long,
  private val deadline: Long,
  private val attempt: Int
) : Runnable { override fun run() = NativeLiveActivity.attemptChannelRowFocus(activity, generation, position, startedAt, deadline, attempt) }
