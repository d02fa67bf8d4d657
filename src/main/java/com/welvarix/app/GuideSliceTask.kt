package com.welvarix.app

import java.util.concurrent.Callable

/**
 * Forwards the captured values to fetchGuideSlice and returns its result; source and credentials
 * may be null.
 */
public final class GuideSliceTask(
  private val activity: NativeLiveActivity,
  private val source: String?,
  private val credentials: NativeLiveActivity.P2pCredentials?,
  private val startIndex: Int,
  private val endIndex: Int,
  private val generation: Long,
  private val attempt: Int
) : Callable<Any?> { override fun call(): Any? = NativeLiveActivity.fetchGuideSlice(activity, source, credentials, startIndex, endIndex, generation, attempt) }
