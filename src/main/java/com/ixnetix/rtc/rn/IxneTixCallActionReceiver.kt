package com.ixnetix.rtc.rn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the Decline action from the incoming-call notification. Accept opens the launch
 * activity directly, and MainActivity hands it on; an Accept broadcast is still handled here.
 */
class IxneTixCallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a callId is ignored.
        val callId = intent.getStringExtra(IxneTixCallNotifier.EXTRA_CALL_ID) ?: return
        // Any action other than ACCEPT counts as a rejection.
        val accepted = intent.action == IxneTixCallNotifier.ACTION_ACCEPT
        IxneTixCallNotifier.cancel(context, callId)
        if (accepted) {
            val launch = context.applicationContext.packageManager.getLaunchIntentForPackage(context.applicationContext.packageName)
            if (launch != null) {
                // NEW_TASK is needed to start an activity from a receiver context.
                launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // No EXTRA_ACTION, so MainActivity does not hand on again the Accept delivered below.
                launch.putExtra(IxneTixCallNotifier.EXTRA_CALL_ID, callId)
                // If the launch fails, the action is still delivered below.
                runCatching { context.applicationContext.startActivity(launch) }
            }
        }
        IncomingCallsModule.deliverAction(callId, if (accepted) "accepted" else "rejected")
    }
}
