/*
 * Posts one full-screen, insistent incoming-call notification under a fixed id and removes it on
 * request. show first creates the high-importance ringtone channel on Android O and later if it is
 * missing. It then builds a launch intent that carries the call's fields as extras and wraps it in
 * an immutable PendingIntent, which serves as both the tap target and the full-screen target. It
 * records the call id and posts the notification. cancel compares its argument with that recorded
 * id, and because every call shares one notification id, a newer show replaces an older one.
 */
package expo.modules.callnative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build

/**
 * Full-screen incoming call notification + ringing / vibration.
 *
 * 通知 title 顯示撥打者名稱，body 顯示「緊急求助語音來電」或「緊急求助視訊來電」。
 */
object IncomingCallNotification {

  /**
   * Used as the notify id, the cancel id and the PendingIntent request code, so at most one
   * incoming-call notification exists at a time.
   */
  private const val NOTIFICATION_ID = 8737
  /**
   * createChannel returns early when a channel with this id already exists, so later edits to its
   * settings reach only devices that lack it.
   */
  const val CHANNEL_ID = "pingsafe.incomingcall.v2"

  // Ring for ~45s before the notification times out.
  private const val RING_TIMEOUT_MS = 45_000L

  /**
   * These are the keys under which show puts the call's fields on the launch intent.
   */
  const val EXTRA_CALL_ID = "pingsafe.callId"
  const val EXTRA_CALLER_NAME = "pingsafe.callerName"
  const val EXTRA_CALLER_ID = "pingsafe.callerId"
  const val EXTRA_MODE = "pingsafe.mode"

  // The call whose notification is up, so a cancel for another call leaves it ringing.
  @Volatile
  private var shownCallId: String? = null

  // Prefers the app's "notification_icon" drawable, falling back to the launcher icon.
  private fun notificationIcon(context: Context): Int {
    val identifier = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
    // getIdentifier returns 0 when no resource by that name and type exists.
    if (identifier != 0) return identifier
    return context.applicationInfo.icon
  }

  fun show(context: Context, call: IncomingCall) {
    val appContext = context.applicationContext
    createChannel(appContext)

    val launchIntent = appContext.packageManager
      .getLaunchIntentForPackage(appContext.packageName)
      ?.apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        putExtra(EXTRA_CALL_ID, call.callId)
        putExtra(EXTRA_CALLER_NAME, call.callerName)
        putExtra(EXTRA_CALLER_ID, call.callerId)
        putExtra(EXTRA_MODE, call.mode)
      }

    // With no launchable activity nothing is posted, and shownCallId keeps its previous value.
    if (launchIntent == null) return

    // FLAG_UPDATE_CURRENT with the fixed request code makes a newer call's extras replace those
    // held by an earlier PendingIntent of the same kind.
    val fullScreenPendingIntent =
      PendingIntent.getActivity(
        appContext,
        NOTIFICATION_ID,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(appContext, CHANNEL_ID)
      } else {
        Notification.Builder(appContext)
      }

    builder
      .setContentTitle(call.callerName)
      .setContentText(if (call.mode == "voice") "緊急求助語音來電" else "緊急求助視訊來電")
      .setSmallIcon(notificationIcon(appContext))
      .setCategory(Notification.CATEGORY_CALL)
      .setContentIntent(fullScreenPendingIntent)
      .setFullScreenIntent(fullScreenPendingIntent, true)
      .setAutoCancel(true)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Auto-dismiss after ~45s.
      builder.setTimeoutAfter(RING_TIMEOUT_MS)
    } else {
      // Before Android O there are no channels, so the notification's priority, sound and vibration
      // set how urgently it is shown.
      @Suppress("DEPRECATION")
      builder.setPriority(Notification.PRIORITY_MAX)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioManager.STREAM_RING)
        .setVibrate(longArrayOf(0, 1000, 1000))
    }

    val notification = builder.build()
    // FLAG_INSISTENT repeats the sound until the notification is cancelled or the user opens the
    // shade.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT

    // This is recorded before notify, even when the manager turns out null, so cancel always
    // compares against the newest call.
    shownCallId = call.callId
    notificationManager(appContext)?.notify(NOTIFICATION_ID, notification)
  }

  /**
   * Example: with "a" shown, cancel(ctx, "b") returns early, while cancel(ctx, "a") or cancel(ctx)
   * removes it; shownCallId is not cleared afterwards.
   */
  fun cancel(context: Context, callId: String = "") {
    // A cancel without an id removes whatever rings; one for another call leaves it.
    if (callId.isNotEmpty() && callId != shownCallId) return
    // Any exception from the system service is swallowed, so cancel does not throw from this step.
    runCatching {
      notificationManager(context.applicationContext)?.cancel(NOTIFICATION_ID)
    }
  }

  private fun createChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val manager = notificationManager(context) ?: return
    // An existing channel is left untouched, so the settings it was first created with persist.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return

    val channel =
      NotificationChannel(
        CHANNEL_ID,
        "緊急求助來電",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "長輩按下求助時的來電通知"
        setShowBadge(false)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        enableVibration(true)
        // The pattern means no delay, vibrate 1000 ms, then pause 1000 ms.
        vibrationPattern = longArrayOf(0, 1000, 1000)
      }

    manager.createNotificationChannel(channel)
  }

  /**
   * This yields null instead of throwing when the service is not a NotificationManager, and
   * callers then skip their step.
   */
  private fun notificationManager(context: Context): NotificationManager? =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
}
