/*
 * Decides, from caller-supplied millisecond timestamps, whether an update check should run now and
 * whether a given update is still deferred.
 */
package com.brimelix.tucortedo.update

/**
 * Update check cadence. Manual checks always run; automatic checks are throttled
 * by a regular interval, or a shorter one when resuming.
 */
object WebUpdatePolicy {
  const val CHECK_INTERVAL = 5 * 60 * 1000L
  const val RESUME_INTERVAL = 15 * 1000L
  const val DEFER_INTERVAL = 30 * 60 * 1000L

  fun shouldCheck(
    manual: Boolean,
    automatic: Boolean,
    resumed: Boolean,
    last: Long?,
    now: Long,
  ): Boolean {
    if (manual) return true
    if (!automatic) return false
    // No previous check, or the clock went backwards: check right away.
    if (last == null || now < last) return true
    val interval = if (resumed) RESUME_INTERVAL else CHECK_INTERVAL
    // For example, with last = 1000 and now = 16000 on resume, 15000 >= 15000, so a check runs;
    // without resume it needs now >= 301000.
    return now - last >= interval
  }

  /**
   * True only for the exact deferred code, and only while now is strictly before until.
   */
  fun deferred(code: Long, deferredCode: Long?, until: Long, now: Long): Boolean =
    deferredCode != null && code == deferredCode && now < until
}
