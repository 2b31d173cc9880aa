/*
 * Receives push tokens and push payloads. setToken stores the latest token and forwards it to
 * IncomingCallsModule. deliverCall treats a call_dismiss payload as a cancellation; any other
 * payload is parsed as a new call, skipped if that call is already live, then shown and reported.
 */
package com.ixnetix.rtc.rn

import android.content.Context

object IxneTixCallPush {
  @Volatile private var latest: String? = null

  fun getLatestToken(): String? = latest

  @JvmStatic
  fun setToken(context: Context, token: String) {
    latest = token
    IncomingCallsModule.deliverPushToken(token)
  }

  @JvmStatic
  @Deprecated("Pass the application context so the token can reach JavaScript", ReplaceWith("setToken(context, token)"))
  fun setToken(token: String) {
    latest = token
    IncomingCallsModule.deliverPushToken(token)
  }

  @JvmStatic
  fun deliverCall(context: Context, data: Map<String, String>) {
    if ((data["type"] ?: "") == "call_dismiss") {
      val callId = data["callId"] ?: data["call_id"] ?: return
      runCatching { IxneTixCallNotifier.cancel(context, callId) }
      IncomingCallsModule.deliverCallDismissed(callId, data["reason"] ?: "dismissed")
      return
    }
    val call = IxneTixIncomingCall.fromPush(data) ?: return
    // A call that is already live is not shown again.
    if (IncomingCallsModule.hasLiveCall(call.callId)) return
    // A failure while showing the notification is swallowed, so the call still reaches
    // IncomingCallsModule.
    runCatching { IxneTixCallNotifier.showIncomingCall(context, call) }
    IncomingCallsModule.deliverIncomingCall(context, call)
  }
}
