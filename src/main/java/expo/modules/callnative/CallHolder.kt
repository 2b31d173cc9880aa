package expo.modules.callnative

import android.os.SystemClock

/**
 * Holds the most recent incoming-call payload, mirrored to a JS-registered
 * listener when one is attached.
 *
 * - Cold start: the call is queued here before React mounts and is drained via
 *   takePendingCall(). No event fires, so nothing is emitted before a listener is
 *   registered.
 * - Warm: retain() also fires the registered listener, which emits onIncomingCall
 *   immediately.
 *
 * A pending call expires after [PENDING_TTL_MS].
 */
object CallHolder {
  /**
   * 45 seconds on the elapsedRealtime clock. A call retained longer ago than this is treated as
   * absent.
   */
  private const val PENDING_TTL_MS = 45_000L

  /** The call was cancelled (caller hung up or it timed out); surfaced to JS as
   *  the `reason` of the onCallCancelled event. */
  const val REASON_CANCELLED = "cancelled"
  /** The call was answered; surfaced to JS as the `reason` of the onCallCancelled
   *  event. */
  const val REASON_ANSWERED = "answered"

  @Volatile
  private var pending: IncomingCall? = null
  @Volatile
  private var pendingAt = 0L

  @Volatile
  private var listener: ((IncomingCall) -> Unit)? = null

  /** Fired when the pending call is cancelled, with its callId and a reason
   *  ([REASON_CANCELLED] or [REASON_ANSWERED]). Registered/cleared alongside
   *  [listener] in CallNativeModule. */
  @Volatile
  private var cancelListener: ((callId: String, reason: String) -> Unit)? = null

  @Synchronized
  fun retain(call: IncomingCall) {
    pending = call
    // elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock changes cannot
    // stretch or cut the TTL.
    pendingAt = SystemClock.elapsedRealtime()
    // pending stays set even when a listener fires, so take() within the TTL still returns this
    // call.
    listener?.invoke(call)
  }

  /**
   * Reads pending and pendingAt as a pair. Callers hold the lock, so both come from the same
   * retain().
   */
  private fun isFresh(): Boolean {
    return pending != null && SystemClock.elapsedRealtime() - pendingAt < PENDING_TTL_MS
  }

  @Synchronized
  fun take(): IncomingCall? {
    val call = if (isFresh()) pending else null
    // Cleared whether fresh or not, so an expired call is dropped by the first take().
    pending = null
    pendingAt = 0L
    return call
  }

  /** True if a live (non-expired) pending call exists for this callId. Unlike
   *  take(), this does NOT consume the call. */
  @Synchronized
  fun isPending(callId: String): Boolean {
    if (!isFresh()) return false
    return pending?.callId == callId
  }

  @Synchronized
  fun clear() {
    pending = null
    pendingAt = 0L
  }

  @Synchronized
  fun setListener(callback: ((IncomingCall) -> Unit)?) {
    listener = callback
  }

  /** Drop a pending call that ended before JS ever consumed it and tell the
   *  cancel listener to tear its UI down. */
  @Synchronized
  fun cancel(callId: String, reason: String = REASON_CANCELLED) {
    // Only the call it names is dropped, so a late cancel for an earlier call leaves a newer one
    // pending. A cancel without an id still drops whatever is pending.
    if (callId.isEmpty() || pending?.callId == callId) {
      pending = null
      pendingAt = 0L
    }
    cancelListener?.invoke(callId, reason)
  }

  @Synchronized
  fun setCancelListener(callback: ((callId: String, reason: String) -> Unit)?) {
    cancelListener = callback
  }
}
