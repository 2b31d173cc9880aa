/*
 * Holds one incoming call as an immutable value built from a push payload. fromPush accepts
 * camelCase or snake_case keys and falls back to defaults. It gets the ring window from
 * ringWindowMs, which prefers an explicit timeout, otherwise derives one from an expiry timestamp
 * read by parseTimestampMs, and clamps the result to 10–120 s. isLive decides whether the call
 * still counts, using expiresAt while ringing or a replay window after it is answered.
 */
package com.ixnetix.rtc.rn

data class IxneTixIncomingCall(
    val callId: String,
    val callerName: String,
    val callerId: String,
    val mode: String,
    val ringTimeoutMs: Long = DEFAULT_RING_TIMEOUT_MS,
    val dismissible: Boolean = false,
    val receivedAt: Long = System.currentTimeMillis(),
    // Whether the call was answered; an answered call stays live for the replay
    // window after answeredAt.
    val answered: Boolean = false,
    val answeredAt: Long = 0,
) {
  // When the ring window ends.
  val expiresAt: Long
    get() = receivedAt + ringTimeoutMs

  /**
   * For example, with receivedAt 1000 and timeout 45000, the call is live before 46000; once
   * answered at 5000, it is live before 95000 whatever the ring window.
   */
  fun isLive(now: Long = System.currentTimeMillis()): Boolean =
      if (answered) now < answeredAt + ANSWERED_REPLAY_WINDOW_MS else now < expiresAt

  companion object {
    const val DEFAULT_RING_TIMEOUT_MS = 45_000L
    const val ANSWERED_REPLAY_WINDOW_MS = 90_000L
    private const val MIN_RING_TIMEOUT_MS = 10_000L
    private const val MAX_RING_TIMEOUT_MS = 120_000L

    fun fromPush(data: Map<String, String>): IxneTixIncomingCall? {
      val callId = data["callId"] ?: data["call_id"] ?: return null
      val now = System.currentTimeMillis()
      return IxneTixIncomingCall(
          callId = callId,
          callerName = data["callerName"] ?: data["caller_name"] ?: "Incoming call",
          callerId = data["callerId"] ?: data["caller_id"] ?: "",
          mode = if ((data["mode"] ?: "video") == "voice") "voice" else "video",
          ringTimeoutMs =
              ringWindowMs(
                  ringTimeoutMs = data["ringTimeoutMs"] ?: data["ring_timeout_ms"],
                  expiresAt = data["expiresAt"] ?: data["expires_at"],
                  now = now,
              ),
          dismissible = (data["dismissible"] ?: "false") == "true",
          receivedAt = now,
      )
    }

    fun ringWindowMs(
        ringTimeoutMs: String?,
        expiresAt: String?,
        now: Long,
    ): Long {
      // "30000.7" becomes 30000, with the fraction dropped; a value that is not numeric gives null
      // and falls through to expiresAt.
      val exactMs = ringTimeoutMs?.trim()?.toDoubleOrNull()?.toLong()
      val derivedMs = exactMs ?: parseTimestampMs(expiresAt)?.minus(now)
      // An expiry 20000 ms in the past gives -20000, which is clamped to 10000; with neither field
      // present the result is 45000; "500000" is clamped to 120000.
      return (derivedMs ?: DEFAULT_RING_TIMEOUT_MS)
          .coerceIn(MIN_RING_TIMEOUT_MS, MAX_RING_TIMEOUT_MS)
    }

    // Accepts epoch seconds, epoch milliseconds or an ISO-8601 instant.
    fun parseTimestampMs(value: String?): Long? {
      val raw = value?.trim().orEmpty()
      if (raw.isEmpty()) return null
      raw.toDoubleOrNull()?.let { numeric ->
        val millis = if (numeric > 100_000_000_000.0) numeric else numeric * 1000
        return millis.toLong()
      }
      val match = ISO_INSTANT.matchEntire(raw) ?: return null
      // A missing, Z or z offset becomes +0000, and "+05:30" becomes "+0530" to fit the Z pattern;
      // fractional seconds are matched but not kept.
      val zone = match.groupValues[3].let { if (it.isEmpty() || it == "Z" || it == "z") "+0000" else it.replace(":", "") }
      val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US)
      return runCatching { format.parse("${match.groupValues[1]}T${match.groupValues[2]}$zone")?.time }.getOrNull()
    }

    fun isoTimestamp(millis: Long): String {
      // The output is always UTC, with milliseconds and a literal Z.
      val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
      format.timeZone = java.util.TimeZone.getTimeZone("UTC")
      return format.format(java.util.Date(millis))
    }

    /**
     * Group 1 is the date, group 2 the time and group 3 the optional offset; the separator may be
     * T, t or a space.
     */
    private val ISO_INSTANT =
        Regex("^(\\d{4}-\\d{2}-\\d{2})[Tt ](\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?([Zz]|[+-]\\d{2}:?\\d{2})?$")
  }
}
