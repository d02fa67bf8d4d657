package com.welvarix.app

/**
 * When run, hands the captured station and metadata lists, source, owner and payload to
 * lambdaRunnable167.
 */
public final class NativeLiveActivityRunnable167(
  private val activity: NativeLiveActivity,
  private val stations: List<*>,
  private val hybrid: Boolean,
  private val metadata: List<*>,
  private val source: String?,
  private val generation: Long,
  private val startedAt: Long,
  private val owner: String?,
  private val payload: NativeLiveActivity.LivePayload?
) : Runnable { override fun run() = NativeLiveActivity.lambdaRunnable167(activity, stations, hybrid, metadata, source, generation, startedAt, owner, payload) }
