/*
 * Bridges incoming-call handling between native push and notification code and JavaScript. The
 * companion object holds process-wide state: live and answered call ids, one pending call, queued
 * actions, the latest token and per-call ring timers on the main looper. Native callers can
 * therefore deliver calls and actions while no module instance is registered. Delivering a call
 * claims its id, stores it as pending, arms a timer that dismisses it as "unanswered" at expiresAt
 * unless it is answered, and emits an event when a module is attached. JS later pulls the pending
 * call with getInitialCall, and configure or addListener flush the queued actions and token;
 * ending, rejecting or timing out a call runs forgetCall, which clears every per-call record.
 */
package com.ixnetix.rtc.rn

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The constructor registers this instance as the static emit target and saves the application
 * context, so ring timers can cancel notifications after the module is gone.
 */
class IncomingCallsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    init {
        instance = this
        appContext = reactContext.applicationContext
    }

    override fun getName(): String = "IxneTixRtcIncoming"

    /**
     * The instance is cleared only if it is still this object, so a newer module created before
     * the old one is torn down keeps its registration.
     */
    override fun invalidate() {
        if (instance === this) instance = null
        super.invalidate()
    }

    @ReactMethod
    fun canUseFullScreenIntent(promise: Promise) {
        promise.resolve(IxneTixCallNotifier.canUseFullScreenIntent(reactContext))
    }

    @ReactMethod
    fun areNotificationsEnabled(promise: Promise) {
        promise.resolve(IxneTixCallNotifier.areNotificationsEnabled(reactContext))
    }

    @ReactMethod
    fun openFullScreenIntentSettings(promise: Promise) {
        val intent = IxneTixCallNotifier.fullScreenIntentSettings(reactContext)
        // A null settings intent resolves false rather than rejecting; true means only that
        // startActivity did not throw.
        if (intent == null) {
            promise.resolve(false)
            return
        }
        runCatching { reactContext.startActivity(intent) }
            .onSuccess { promise.resolve(true) }
            .onFailure { error -> promise.reject("full_screen_intent_settings_failed", error.message, error) }
    }

    @ReactMethod
    fun configure(@Suppress("UNUSED_PARAMETER") options: ReadableMap, promise: Promise) {
        try {
            // The options are ignored; the channel is created before queued tokens and actions are
            // flushed to JS.
            IxneTixCallNotifier.createChannel(reactContext)
            drainPending()
            promise.resolve(null)
        } catch (error: Throwable) {
            promise.reject("incoming_configure_failed", error.message, error)
        }
    }

    @ReactMethod
    fun reportIncomingCall(call: ReadableMap, promise: Promise) {
        try {
            val receivedAt = System.currentTimeMillis()
            // callId is required and its absence rejects the promise. A missing callerName becomes
            // "Incoming call", and any mode other than "voice" becomes "video". dismissible
            // defaults to false, and one receivedAt stamp is shared by the ring window and the
            // call.
            val incoming = IxneTixIncomingCall(
                callId = call.getString("callId") ?: throw IllegalArgumentException("callId is required"),
                callerName = call.takeIf { it.hasKey("callerName") }?.getString("callerName") ?: "Incoming call",
                callerId = call.takeIf { it.hasKey("callerId") }?.getString("callerId") ?: "",
                mode = if (call.takeIf { it.hasKey("mode") }?.getString("mode") == "voice") "voice" else "video",
                ringTimeoutMs = IxneTixIncomingCall.ringWindowMs(
                    if (call.hasKey("ringTimeoutMs")) {
                        // getDouble throws on a string value, so the fallback reads it as a
                        // string; a number such as 30000 is passed on as "30000.0".
                        runCatching { call.getDouble("ringTimeoutMs").toString() }
                            .getOrElse { runCatching { call.getString("ringTimeoutMs") }.getOrNull() }
                    } else {
                        null
                    },
                    if (call.hasKey("expiresAt")) {
                        runCatching { call.getString("expiresAt") }.getOrNull()
                    } else {
                        null
                    },
                    receivedAt,
                ),
                dismissible = call.takeIf { it.hasKey("dismissible") }?.getBoolean("dismissible") ?: false,
                receivedAt = receivedAt,
            )
            // A call that is already live has been surfaced; only notify and
            // emit for new ones.
            if (hasLiveCall(incoming.callId)) {
                promise.resolve(null)
                return
            }
            // The notification is shown before delivery, and deliverIncomingCall also ignores an
            // id that is already live.
            IxneTixCallNotifier.showIncomingCall(reactContext, incoming)
            deliverIncomingCall(reactContext, incoming)
            promise.resolve(null)
        } catch (error: Throwable) {
            promise.reject("incoming_report_failed", error.message, error)
        }
    }

    @ReactMethod
    fun reportOutgoingCall(@Suppress("UNUSED_PARAMETER") callId: String, @Suppress("UNUSED_PARAMETER") handle: String, @Suppress("UNUSED_PARAMETER") video: Boolean, promise: Promise) {
        // Outgoing calls are acknowledged with no state change.
        promise.resolve(null)
    }

    @ReactMethod
    fun reportCallConnected(callId: String, promise: Promise) {
        // markAnswered does nothing for an id that is not live, so connecting an expired call only
        // cancels its notification.
        IxneTixCallNotifier.cancel(reactContext, callId)
        markAnswered(callId)
        promise.resolve(null)
    }

    @ReactMethod
    fun endCall(callId: String, @Suppress("UNUSED_PARAMETER") reason: String, promise: Promise) {
        IxneTixCallNotifier.cancel(reactContext, callId)
        // Unlike deliverCallDismissed, this clears state without emitting a dismissal event.
        forgetCall(callId)
        promise.resolve(null)
    }

    @ReactMethod
    fun answerCall(callId: String, promise: Promise) {
        IxneTixCallNotifier.cancel(reactContext, callId)
        // Report whether the call was still live when the user accepted, so a
        // late accept doesn't try to join an expired call.
        val wasLive = liveCallIds.contains(callId)
        markAnswered(callId)
        promise.resolve(wasLive)
    }

    @ReactMethod
    fun getPushToken(promise: Promise) {
        promise.resolve(IxneTixCallPush.getLatestToken())
    }

    @ReactMethod
    fun getInitialCall(promise: Promise) {
        // The pending call is consumed, so a second call returns null until another call is
        // delivered.
        promise.resolve(takePendingCall()?.toWritableMap())
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Each new subscription flushes whatever was queued while no listener was attached.
        drainPending()
    }

    @ReactMethod
    fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Int) {}

    private fun drainPending() {
        // deliverPushToken stores the token even after emitting it, so the first drain after it
        // emits the same token again.
        pendingToken?.let {
            emit("ixnetix.pushtoken", Arguments.createMap().apply { putString("token", it) })
            pendingToken = null
        }
        // Actions leave the queue in FIFO order before emit, and emit never requeues them.
        while (true) {
            val action = pendingActions.poll() ?: break
            emit(
                "ixnetix.callaction",
                Arguments.createMap().apply {
                    putString("type", action.second)
                    putString("callId", action.first)
                },
            )
        }
    }

    private fun emit(event: String, payload: WritableMap) {
        // Without an active React instance the event is dropped silently.
        if (!reactContext.hasActiveReactInstance()) return
        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, payload)
        } catch (_: Throwable) {
            // Emit failures are ignored; the event is dropped.
        }
    }

    companion object {
        /**
         * Volatile because push, broadcast and main-looper threads read and write these fields.
         */
        @Volatile
        private var instance: IncomingCallsModule? = null

        @Volatile
        private var appContext: Context? = null

        /**
         * There is one pending slot, so a newer call replaces an older one that JS has not taken.
         */
        @Volatile
        private var pendingCall: IxneTixIncomingCall? = null

        @Volatile
        private var pendingToken: String? = null

        /**
         * Each entry is (callId, action type), held until a module drains it.
         */
        private val pendingActions = ConcurrentLinkedQueue<Pair<String, String>>()
        private val pendingLock = Any()
        // Calls surfaced to the app that haven't been ended or dismissed yet.
        private val liveCallIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
        // Live calls the user answered; these are never auto-dismissed.
        private val answeredCallIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
        /**
         * Maps each call id to its posted runnable, so cancelRingTimeout can remove that exact
         * callback.
         */
        private val ringTimeouts = ConcurrentHashMap<String, Runnable>()
        /**
         * Timers post to the main looper, so timeout dismissals run on the main thread.
         */
        private val ringHandler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun deliverIncomingCall(context: Context, call: IxneTixIncomingCall) {
            // This overload also refreshes appContext, which the timeout runnable needs to cancel
            // the notification.
            appContext = context.applicationContext
            deliverIncomingCall(call)
        }

        fun deliverIncomingCall(call: IxneTixIncomingCall) {
            // The same call can arrive through both push and a JS report, even at once. add()
            // claims the id atomically, so a repeat is ignored while the call is live.
            if (!liveCallIds.add(call.callId)) return
            // An id delivered again after it was forgotten starts out unanswered.
            answeredCallIds.remove(call.callId)
            synchronized(pendingLock) { pendingCall = call }
            armRingTimeout(call)
            instance?.emit("ixnetix.incomingcall", call.toWritableMap())
        }

        @JvmStatic
        fun hasLiveCall(callId: String): Boolean = liveCallIds.contains(callId)

        private fun armRingTimeout(call: IxneTixIncomingCall) {
            val callId = call.callId
            // Any earlier timer for the id is cancelled first, so each call has at most one timer.
            cancelRingTimeout(callId)
            val runnable = Runnable {
                ringTimeouts.remove(callId)
                // The call may have been forgotten or answered after the runnable was posted, so
                // both are checked again before dismissing.
                if (!liveCallIds.contains(callId) || answeredCallIds.contains(callId)) return@Runnable
                appContext?.let {
                    // A failure to cancel the notification is swallowed, so forgetCall and the
                    // event still run.
                    runCatching { IxneTixCallNotifier.cancel(it, callId) }
                }
                forgetCall(callId)
                instance?.emit(
                    "ixnetix.calldismissed",
                    Arguments.createMap().apply {
                        putString("callId", callId)
                        putString("reason", "unanswered")
                    },
                )
            }
            ringTimeouts[callId] = runnable
            // The delay is counted down to expiresAt, not from receipt; expiresAt 30 s ahead gives
            // 30000 ms, and a past expiresAt gives 0, so the runnable runs on the next loop pass.
            ringHandler.postDelayed(runnable, (call.expiresAt - System.currentTimeMillis()).coerceAtLeast(0L))
        }

        private fun cancelRingTimeout(callId: String) {
            ringTimeouts.remove(callId)?.let { ringHandler.removeCallbacks(it) }
        }

        /**
         * This can be called repeatedly on the same id, and pendingCall is cleared only when it
         * holds this id, so a newer pending call survives.
         */
        private fun forgetCall(callId: String) {
            cancelRingTimeout(callId)
            liveCallIds.remove(callId)
            answeredCallIds.remove(callId)
            synchronized(pendingLock) {
                if (pendingCall?.callId == callId) pendingCall = null
            }
        }

        private fun markAnswered(callId: String) {
            // A late answer for an expired or ended id cannot bring it back to life.
            if (!liveCallIds.contains(callId)) return
            cancelRingTimeout(callId)
            answeredCallIds.add(callId)
            // Stamp answeredAt, so takePendingCall() hands the answered call back only within
            // the replay window that isLive() gives it.
            synchronized(pendingLock) {
                val pending = pendingCall
                if (pending != null && pending.callId == callId) {
                    // The pending copy carries answered = true, which toWritableMap reports to JS.
                    pendingCall = pending.copy(answered = true, answeredAt = System.currentTimeMillis())
                }
            }
        }

        /**
         * The reason is passed to JS as given, after the call's state is cleared.
         */
        fun deliverCallDismissed(callId: String, reason: String) {
            forgetCall(callId)
            instance?.emit(
                "ixnetix.calldismissed",
                Arguments.createMap().apply {
                    putString("callId", callId)
                    putString("reason", reason)
                },
            )
        }

        fun deliverAction(callId: String, type: String) {
            // An accepted call stops its auto-dismiss timer; a rejected or ended
            // call is forgotten.
            when (type) {
                "accepted" -> markAnswered(callId)
                "rejected", "ended" -> forgetCall(callId)
            }
            val module = instance
            if (module == null) {
                // Held until configure or addListener drains the queue.
                pendingActions.add(callId to type)
                return
            }
            module.emit(
                "ixnetix.callaction",
                Arguments.createMap().apply {
                    putString("type", type)
                    putString("callId", callId)
                },
            )
        }

        fun deliverPushToken(token: String) {
            // The token is stored even when emitted live, so a later drain can deliver it again.
            pendingToken = token
            instance?.emit("ixnetix.pushtoken", Arguments.createMap().apply { putString("token", token) })
        }

        fun takePendingCall(): IxneTixIncomingCall? {
            // Reading and clearing under the lock hands a pending call to at most one caller.
            val call = synchronized(pendingLock) {
                val current = pendingCall
                pendingCall = null
                current
            }
            if (call == null) return null
            // Only a call that is still live and not expired is handed out;
            // anything else is forgotten.
            if (!liveCallIds.contains(call.callId) || !call.isLive()) {
                // A stale call is also cleared from the live sets and timers, not just withheld.
                forgetCall(call.callId)
                return null
            }
            return call
        }
    }
}

/**
 * Longs are written as doubles because bridge maps have no long type; expiresAt is sent as a
 * string built by isoTimestamp.
 */
private fun IxneTixIncomingCall.toWritableMap(): WritableMap {
    val map = Arguments.createMap()
    map.putString("callId", callId)
    map.putString("callerName", callerName)
    map.putString("callerId", callerId)
    map.putString("mode", mode)
    map.putDouble("ringTimeoutMs", ringTimeoutMs.toDouble())
    map.putBoolean("dismissible", dismissible)
    map.putDouble("receivedAt", receivedAt.toDouble())
    map.putString("expiresAt", IxneTixIncomingCall.isoTimestamp(expiresAt))
    map.putBoolean("answered", answered)
    return map
}
