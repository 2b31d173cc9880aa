package expo.modules.callnative

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.roundToInt

/**
 * Call-surface plumbing for the app:
 *
 * - drains a call queued before React mounted (takePendingCall)
 * - forwards live incoming-call events to JS via onIncomingCall / onCallCancelled
 * - stops incoming-call notifications once the call is answered/declined
 * - call volume and screen-on helpers for the call screen.
 */
class CallNativeModule : Module() {
  companion object {
    private const val TAG = "CallNative"
    // Target as a fraction of the stream maximum, rounded to a discrete volume
    // step.
    private const val TARGET_VOLUME_FRACTION = 0.9
  }

  override fun definition() = ModuleDefinition {
    Name("CallNative")

    Events("onIncomingCall", "onCallCancelled")

    // Listeners exist only while JS observes. Before that, retain() only queues the call for
    // takePendingCall.
    OnStartObserving {
      CallHolder.setListener { call -> sendEvent("onIncomingCall", call.toMap()) }
      CallHolder.setCancelListener { callId, reason ->
        sendEvent("onCallCancelled", mapOf("callId" to callId, "reason" to reason))
      }
    }

    OnStopObserving {
      // Once cleared, no events are sent. Incoming calls still queue in CallHolder.
      CallHolder.setListener(null)
      CallHolder.setCancelListener(null)
    }

    // Full-screen intents are only revocable from API 34, so report true below
    // 34 rather than letting a missing NotificationManager read as "denied".
    Function("canUseFullScreenIntent") {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@Function true
      val manager = notificationManager() ?: return@Function false
      try {
        manager.canUseFullScreenIntent()
      } catch (e: Exception) {
        Log.w(TAG, "canUseFullScreenIntent failed", e)
        false
      }
    }

    // Opens the special-app-access USE_FULL_SCREEN_INTENT settings screen for
    // this app (API 34+).
    Function("openFullScreenIntentSettings") {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@Function false
      val context = appContext.reactContext ?: return@Function false
      try {
        val intent = Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + context.packageName)
        )
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
      } catch (e: Exception) {
        Log.w(TAG, "openFullScreenIntentSettings failed", e)
        false
      }
    }

    Function("areNotificationsEnabled") {
      val manager = notificationManager() ?: return@Function false
      try {
        manager.areNotificationsEnabled()
      } catch (e: Exception) {
        // Any failure reads as notifications disabled.
        false
      }
    }

    // Drains and clears the call queued before React mounted (cold start).
    // Returns null if nothing is pending.
    Function("takePendingCall") {
      // take() also returns null for an expired call, and clears the slot either way.
      CallHolder.take()?.toMap()
    }

    // Stop ringing — user answered, declined, or the call was cancelled.
    Function("stopIncomingCall") {
      val context = appContext.reactContext ?: return@Function false
      IncomingCallNotification.cancel(context)
      // Also drops the queued call so a later takePendingCall cannot resurface it.
      CallHolder.clear()
      true
    }

    // Routes the hardware volume buttons to STREAM_VOICE_CALL and raises that
    // stream to TARGET_VOLUME_FRACTION of its maximum if it is currently lower.
    Function("startCallVolume") {
      val activity = appContext.currentActivity ?: return@Function false
      val manager = audioManager() ?: return@Function false
      try {
        // Let the hardware volume buttons drive the voice-call stream. Undone by
        // stopCallVolume.
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)

        // On fixed-volume devices the level is left alone, but the button routing still applies
        // and true is returned.
        if (!manager.isVolumeFixed) {
          val max = manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
          val current = manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
          // Example: max 7 gives 6.3, which rounds to 6. Max 5 gives 4.5, which rounds up to 5.
          // With max 0 the range 1..0 is empty, coerceIn throws, and the catch returns false.
          val target = (max * TARGET_VOLUME_FRACTION).roundToInt().coerceIn(1, max)

          if (current < target) {
            // Only ever *raise* volume, never lower. Flags=0 (no FLAG_SHOW_UI) so
            // Android doesn't show its own volume bar.
            manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0)
          }
        }
        true
      } catch (e: Exception) {
        Log.w(TAG, "startCallVolume failed", e)
        false
      }
    }

    // Keep the screen on so a ringing/active call screen is not dimmed by the
    // device idle timeout.
    Function("keepScreenOn") {
      val activity = appContext.currentActivity ?: return@Function false
      try {
        // Window flags are changed on the UI thread. True means the change was posted, not that it
        // has run.
        activity.runOnUiThread {
          activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        true
      } catch (e: Exception) {
        Log.w(TAG, "keepScreenOn failed", e)
        false
      }
    }

    // Clear the screen-on flag when a call ends.
    Function("releaseScreenOn") {
      val activity = appContext.currentActivity ?: return@Function false
      try {
        activity.runOnUiThread {
          activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        true
      } catch (e: Exception) {
        Log.w(TAG, "releaseScreenOn failed", e)
        false
      }
    }

    // Undoes the volume-button routing set by startCallVolume.
    Function("stopCallVolume") {
      try {
        // With no current activity nothing changes, and true is still returned.
        appContext.currentActivity?.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE)
        true
      } catch (e: Exception) {
        Log.w(TAG, "stopCallVolume failed", e)
        false
      }
    }

    // Returns the STREAM_VOICE_CALL volume as a 0.0-1.0 fraction, or -1.0 if it
    // can't be read.
    Function("getCallVolume") {
      val manager = audioManager() ?: return@Function -1.0
      try {
        val max = manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        // Keeps the division below from using a zero maximum.
        if (max <= 0) return@Function -1.0
        // Example: level 4 of max 7 gives about 0.571.
        manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL).toDouble() / max
      } catch (e: Exception) {
        -1.0
      }
    }
  }

  private fun audioManager(): AudioManager? =
    appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  private fun notificationManager(): NotificationManager? =
    appContext.reactContext?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
}
