package com.welvarix.app

/**
 * When run, hands the captured station and metadata lists, source, owner and payload to
 * commitPreparedP2pStations.
 */
public final class PreparedP2pCommitRunnable(
  private val activity: NativeLiveActivity,
  private val stations: List<*>,
  private val hybrid: Boolean,
  private val metadata: List<*>,
  private val source: String?,
  private val generation: Long,
  private val startedAt: Long,
  private val owner: String?,
  private val payload: NativeLiveActivity.LivePayload?
) : Runnable { override fun run() = NativeLiveActivity.commitPreparedP2pStations(activity, stations, hybrid, metadata, source, generation, startedAt, owner, payload) }
