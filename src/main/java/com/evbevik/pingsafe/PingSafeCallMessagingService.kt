/*
 * Sorts incoming FCM messages three ways by their "type" field. A cancel push removes the
 * incoming-call notification and cancels the held call. A call push posts a notification, retains
 * the call and hands it to JavaScript through the RTC SDK. Any other message goes to the
 * expo-notifications base class. New tokens go to the RTC SDK first, then to the base class.
 */
package com.evbevik.pingsafe

import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.ixnetix.rtc.rn.IncomingCallsModule
import com.ixnetix.rtc.rn.IxneTixCallPush
import com.ixnetix.rtc.rn.IxneTixIncomingCall
import expo.modules.callnative.CallHolder
import expo.modules.callnative.IncomingCall
import expo.modules.callnative.IncomingCallNotification
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * FCM entry point that handles RTC call pushes itself and passes every other message on to
 * `expo-notifications`.
 */
class PingSafeCallMessagingService : ExpoFirebaseMessagingService() {

  override fun onNewToken(token: String) {
    // The token is forwarded inside a try, so a failure in the RTC SDK still lets the base class
    // receive the token.
    try {
      IxneTixCallPush.setToken(applicationContext, token)
    } catch (error: Exception) {
      Log.w(TAG, "forwarding token to the RTC SDK failed", error)
    }

    super.onNewToken(token)
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    if (data["type"] == CALL_CANCEL_MESSAGE_TYPE) {
      try {
        // Both camelCase and snake_case keys are accepted. If neither key is present, the cancel
        // still runs, with an empty id.
        val callId = data["callId"] ?: data["call_id"] ?: ""
        IncomingCallNotification.cancel(applicationContext, callId)
        CallHolder.cancel(callId, data["reason"] ?: "cancelled")
      } catch (error: Exception) {
        Log.w(TAG, "could not cancel the incoming-call notification", error)
      }
      // Returning here keeps a cancel push from also reaching expo-notifications.
      return
    }

    if (data["type"] != CALL_MESSAGE_TYPE) {
      super.onMessageReceived(message)
      return
    }

    // A call push that has no id is dropped without logging.
    val callId = data["callId"] ?: data["call_id"] ?: return
    // A push can be delivered more than once; a call that is already live is left alone.
    if (IncomingCallsModule.hasLiveCall(callId)) {
      Log.i(TAG, "ignoring a redelivered push for live call $callId")
      return
    }

    // Any mode other than "voice" becomes "video", including a missing one. For example, "audio"
    // maps to "video".
    val call = IncomingCall(
      callId = callId,
      callerName = data["callerName"] ?: data["caller_name"] ?: "來電",
      callerId = data["callerId"] ?: data["caller_id"] ?: "",
      mode = if ((data["mode"] ?: "video") == "voice") "voice" else "video",
    )

    // The notification and the hand-off to JavaScript are in separate try blocks, so a failure to
    // post the notification still lets the call reach JavaScript.
    try {
      IncomingCallNotification.show(applicationContext, call)
    } catch (error: Exception) {
      Log.w(TAG, "could not post the incoming-call notification", error)
    }

    try {
      CallHolder.retain(call)
      // When fromPush returns null, the call stays retained but nothing is delivered to
      // JavaScript.
      IxneTixIncomingCall.fromPush(data)?.let { IncomingCallsModule.deliverIncomingCall(it) }
    } catch (error: Exception) {
      Log.w(TAG, "handing the call to JavaScript failed", error)
    }
  }

  companion object {
    private const val TAG = "PingSafeCallPush"
    const val CALL_CANCEL_MESSAGE_TYPE = "rtc_call_cancel"
    const val CALL_MESSAGE_TYPE = "rtc_call"
  }
}
