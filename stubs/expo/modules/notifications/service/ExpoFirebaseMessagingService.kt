// Stand-in for expo-notifications' FCM service (it runs on React Native and Firebase's client):
// it keeps the newest push token for JS and shows a message's data title and body.
package expo.modules.notifications.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  open fun onNewToken(token: String) {
    latestToken = token
  }

  open fun onMessageReceived(message: RemoteMessage) {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
    val notification = Notification.Builder(this, CHANNEL_ID)
      .setContentTitle(message.data["title"])
      .setContentText(message.data["body"])
      .setSmallIcon(applicationInfo.icon)
      .build()
    manager.notify(message.data.hashCode(), notification)
  }

  companion object {
    private const val CHANNEL_ID = "expo_notifications_fallback_notification_channel"

    @Volatile
    var latestToken: String? = null
      private set
  }
}
