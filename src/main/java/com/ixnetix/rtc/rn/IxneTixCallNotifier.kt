/*
 * Builds and manages the incoming-call notification. createChannel makes sure a high-importance
 * ringing channel exists and deletes the legacy one. showIncomingCall calls createChannel itself,
 * then posts a notification whose tap, full-screen and Accept targets all open the app's launch
 * activity with the call extras, while Decline goes as a broadcast to IxneTixCallActionReceiver.
 * Each notification uses callId.hashCode() as its id, and cancel uses the same hash, so both
 * address the same notification for a given callId. The remaining helpers report notification and
 * full-screen-intent permission state and build the settings intent where the latter is granted.
 */
package com.ixnetix.rtc.rn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

object IxneTixCallNotifier {
  // Legacy id is kept only so the old channel can be deleted.
  const val CHANNEL_ID = "ixnetix.calls.v2"
  private const val LEGACY_CHANNEL_ID = "ixnetix.calls"
  const val ACTION_ACCEPT = "com.ixnetix.rtc.ACCEPT"
  const val ACTION_REJECT = "com.ixnetix.rtc.REJECT"
  /**
   * These extra keys go on the intents built by showIncomingCall and action; EXTRA_ACTION carries
   * ACTION_ACCEPT or ACTION_REJECT, so it is what tells the two buttons' intents apart.
   */
  const val EXTRA_CALL_ID = "ixnetix.callId"
  const val EXTRA_CALLER_NAME = "ixnetix.callerName"
  const val EXTRA_CALLER_ID = "ixnetix.callerId"
  const val EXTRA_MODE = "ixnetix.mode"
  const val EXTRA_ACTION = "ixnetix.action"

  fun createChannel(context: Context) {
    // Channels exist only from API 26, so on older versions showIncomingCall puts the sound and
    // vibration on the notification itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Delete the legacy channel; failures are ignored.
    runCatching { manager.deleteNotificationChannel(LEGACY_CHANNEL_ID) }

    // An app cannot change a channel's sound or importance after creating it, so an existing
    // channel is left as it is; this also makes the repeated calls from showIncomingCall cheap.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return
    val channel =
        NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH)
    channel.description = "Shows incoming call notifications"
    channel.setShowBadge(false)
    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    // Ring with the default ringtone.
    channel.setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
    )
    channel.enableVibration(true)
    // The pattern alternates off and on times: start at once, vibrate 1000 ms, then pause 1000 ms.
    channel.vibrationPattern = longArrayOf(0, 1000, 1000)
    manager.createNotificationChannel(channel)
  }

  fun areNotificationsEnabled(context: Context): Boolean {
    val manager =
        context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // If the query throws, this reports true, so a failed check is not read as the user turning
    // notifications off.
    return runCatching { manager.areNotificationsEnabled() }.getOrDefault(true)
  }

  /** True once the user granted Android 14+ full-screen intents. */
  fun canUseFullScreenIntent(context: Context): Boolean {
    // Before Android 14 no special grant is needed, so the answer is true; on 14+ a failing query
    // reports false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    val manager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return runCatching { manager.canUseFullScreenIntent() }.getOrDefault(false)
  }

  /**
   * Intent for the special-access page where Android 14 full-screen intents are
   * granted.
   */
  fun fullScreenIntentSettings(context: Context): Intent? {
    // The special-access page exists only from Android 14, so older versions get null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null
    return Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
      // The package: URI points the settings page at this app, and NEW_TASK allows starting it
      // from a non-activity context.
      data = Uri.parse("package:${context.applicationContext.packageName}")
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
  }

  fun showIncomingCall(context: Context, call: IxneTixIncomingCall) {
    val appContext = context.applicationContext
    createChannel(appContext)

    // getLaunchIntentForPackage returns null when the app has no launcher activity.
    val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        ?: return // no launcher intent: nothing to show
    // NEW_TASK is required because appContext is not an activity; CLEAR_TOP removes any activities
    // above an existing instance of the launch activity.
    launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    launchIntent.putExtra(EXTRA_CALL_ID, call.callId)
    launchIntent.putExtra(EXTRA_CALLER_NAME, call.callerName)
    launchIntent.putExtra(EXTRA_CALLER_ID, call.callerId)
    launchIntent.putExtra(EXTRA_MODE, call.mode)

    // Extras do not count toward PendingIntent identity, so a per-call request code keeps
    // different calls from sharing one PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras
    // when the same call is posted again. The same value is also the notification id that cancel
    // looks up.
    val requestCode = call.callId.hashCode()
    val contentPendingIntent =
        PendingIntent.getActivity(
            appContext,
            requestCode,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    val builder =
        notificationBuilder(appContext)
            .setContentTitle(call.callerName)
            .setContentText(if (call.mode == "voice") "Incoming voice call" else "Incoming video call")
            .setSmallIcon(appContext.applicationInfo.icon)
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setOngoing(!call.dismissible)
            .setAutoCancel(false)
            .setContentIntent(contentPendingIntent)
            // The launch activity doubles as the full-screen intent.
            .setFullScreenIntent(contentPendingIntent, true)
            .addAction(action(appContext, call, ACTION_REJECT, "Decline"))
            .addAction(action(appContext, call, ACTION_ACCEPT, "Accept", launchIntent))

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The OS removes the notification once the ring window is over.
      builder.setTimeoutAfter(call.ringTimeoutMs)
    } else {
      // Before O there is no channel, so the ringtone and vibration go on the notification.
      @Suppress("DEPRECATION")
      builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioManager.STREAM_RING)
          .setVibrate(longArrayOf(0, 1000, 1000))
    }
    val notification = builder.build()
    // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
    // notification shade is opened.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT

    val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Posting the same callId again replaces its existing notification instead of adding a second
    // one.
    manager.notify(requestCode, notification)
  }

  fun cancel(context: Context, callId: String) {
    val manager =
        context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Failures while cancelling are ignored.
    runCatching { manager.cancel(callId.hashCode()) }
  }

  /**
   * From O the builder needs the channel id; the plain constructor is used only below O, where it
   * is the only one available.
   */
  @Suppress("DEPRECATION")
  private fun notificationBuilder(context: Context): Notification.Builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID)
      else Notification.Builder(context)

  /**
   * Builds one button. Without launchIntent, it is a broadcast to IxneTixCallActionReceiver whose
   * intent action is the action string. With launchIntent, it is a copy of that intent opened as
   * an activity, and the copy keeps the caller's intent unchanged.
   */
  private fun action(
      context: Context,
      call: IxneTixIncomingCall,
      action: String,
      title: String,
      launchIntent: Intent? = null,
  ): Notification.Action {
    // Android 12+ lets no receiver that a notification started open an activity, so Accept is given
    // the launch intent and opens the activity itself, which hands the action on.
    val intent = launchIntent?.let(::Intent) ?: Intent(context, IxneTixCallActionReceiver::class.java)
    if (launchIntent == null) intent.action = action
    intent.putExtra(EXTRA_CALL_ID, call.callId)
    intent.putExtra(EXTRA_ACTION, action)

    // For example, callId "c1" with Decline hashes "c1com.ixnetix.rtc.REJECT". That differs from
    // the Accept code and from the content intent's "c1".hashCode(), so the three PendingIntents
    // do not overwrite each other.
    val requestCode = "${call.callId}$action".hashCode()
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val pendingIntent =
        if (launchIntent != null) PendingIntent.getActivity(context, requestCode, intent, flags)
        else PendingIntent.getBroadcast(context, requestCode, intent, flags)
    // No icon is passed; the button shows only its title.
    return Notification.Action.Builder(null, title, pendingIntent).build()
  }
}
