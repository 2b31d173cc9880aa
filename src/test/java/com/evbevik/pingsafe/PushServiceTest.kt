/*
 * Robolectric tests of PingSafeCallMessagingService, the app's FCM service. They cover how it
 * routes new tokens, rtc_call and rtc_call_cancel pushes, and every other push type. Top-level
 * helpers build the service as the manifest declares it, hand it a RemoteMessage built from
 * key/value pairs, and list the showing notifications as title and text. The other test files use
 * these helpers too.
 */
package com.evbevik.pingsafe

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.ixnetix.rtc.rn.IncomingCallsModule
import com.ixnetix.rtc.rn.IxneTixCallPush
import expo.modules.callnative.CallHolder
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/** Titles and texts of the notifications that are showing. */
fun notifications(): List<Pair<String?, String?>> =
  shadowOf(notificationManager).allNotifications
    .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }

/** The FCM service as Android creates it from the manifest. */
fun service() = Robolectric.buildService(PingSafeCallMessagingService::class.java).create().get()

/** Hands a push to the FCM service as Firebase would. */
fun push(vararg data: Pair<String, String>) = service().onMessageReceived(RemoteMessage(mapOf(*data)))

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
  @Test
  fun aNewTokenReachesTheRtcSdkAndExpoNotifications() {
    // One onNewToken reaches both the RTC SDK's latest token and Expo notifications' latestToken.
    service().onNewToken("token-4")
    assertEquals("token-4", IxneTixCallPush.getLatestToken())
    assertEquals("token-4", ExpoFirebaseMessagingService.latestToken)
  }

  @Test
  fun aCallPushWithSnakeCaseKeysRingsAndIsHeld() {
    // The snake_case keys call_id and caller_name are accepted. The call is held in CallHolder and
    // can also be taken through IncomingCallsModule.
    push("type" to "rtc_call", "call_id" to "push-5", "caller_name" to "Mom", "mode" to "voice")
    assertEquals(listOf("Mom" to "緊急求助語音來電"), notifications())
    assertTrue(CallHolder.isPending("push-5"))
    assertEquals("push-5", IncomingCallsModule.takePendingCall()?.callId)
  }

  @Test
  fun aCancelPushCancelsTheNotificationAndTheHeldCall() {
    // A cancel removes only its own call. After push-6a is cancelled, Dad's push-6 still shows and
    // is held, and cancelling push-6 then clears both.
    push("type" to "rtc_call", "callId" to "push-6a", "callerName" to "Mom")
    push("type" to "rtc_call", "callId" to "push-6", "callerName" to "Dad")
    push("type" to "rtc_call_cancel", "callId" to "push-6a")
    assertEquals(listOf("Dad" to "緊急求助視訊來電"), notifications())
    assertTrue(CallHolder.isPending("push-6"))
    push("type" to "rtc_call_cancel", "callId" to "push-6")
    assertEquals(emptyList<Any>(), notifications())
    assertFalse(CallHolder.isPending("push-6"))
  }

  @Test
  fun anyOtherPushGoesToExpoNotifications() {
    // A push of any other type goes to Expo notifications with its title and body, even when it
    // carries a callId, and creates no held or live call.
    push("type" to "chat", "title" to "Hello", "body" to "from PingSafe", "callId" to "push-7")
    assertEquals(listOf("Hello" to "from PingSafe"), notifications())
    assertFalse(CallHolder.isPending("push-7") || IncomingCallsModule.hasLiveCall("push-7"))
  }

  @Test
  fun aCallPushWithoutIdIsDroppedAndARedeliveredOneIsIgnored() {
    // Clearing first keeps a call held by an earlier test from answering take.
    CallHolder.clear()
    // A call push without an id shows nothing and holds nothing.
    push("type" to "rtc_call", "callerName" to "Nobody")
    assertEquals(emptyList<Any>(), notifications())
    assertNull(CallHolder.take())

    push("type" to "rtc_call", "callId" to "push-8", "callerName" to "Mom")
    // A second push with the same id leaves the first notification unchanged, so the caller name
    // stays Mom.
    push("type" to "rtc_call", "callId" to "push-8", "callerName" to "Mom again")
    assertEquals(listOf("Mom" to "緊急求助視訊來電"), notifications())
  }
}
