/*
 * Robolectric tests of the IxneTixRtcIncoming module and IxneTixIncomingCall's rules. They cover
 * reportIncomingCall's notification and ring window, the Accept and Decline actions, actions
 * queued while the module is gone, and answer, connect and end. They also cover getInitialCall,
 * configure's channel and token replay, permission queries, pushed calls, and how ring windows and
 * timestamps are parsed. Calls go through Js, which records every emitted event for heard, and
 * results land on JsPromise. The top-level helpers idle and callMap are shared with the other test
 * files in this package.
 */
package com.evbevik.pingsafe

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.ixnetix.rtc.rn.IncomingCallsModule
import com.ixnetix.rtc.rn.IxneTixCallActionReceiver
import com.ixnetix.rtc.rn.IxneTixCallNotifier
import com.ixnetix.rtc.rn.IxneTixCallPush
import com.ixnetix.rtc.rn.IxneTixIncomingCall
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val INCOMING = "IxneTixRtcIncoming"

/**
 * Advances the main looper's clock by whole seconds, running everything due in that span; tests
 * use it to pass ring and wake windows.
 */
fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** A call map as JS builds it. */
fun callMap(callId: String?, vararg fields: Pair<String, Any>) = Arguments.createMap().apply {
  // A null callId leaves the key out, which makes reportIncomingCall reject with
  // incoming_report_failed.
  callId?.let { putString("callId", it) }
  putString("callerName", "Mom")
  // Doubles become numbers and every other value must be a String, or the cast throws. This lets
  // tests pass a timeout either as 20_000.0 or as "15000".
  fields.forEach { (key, value) -> if (value is Double) putDouble(key, value) else putString(key, value as String) }
}

@RunWith(RobolectricTestRunner::class)
class IncomingCallsTest {
  private val js = Js()

  /**
   * Reports a call with callerName Mom plus the given fields and returns the promise.
   */
  private fun report(callId: String?, vararg fields: Pair<String, Any>) = js.promise(INCOMING, "reportIncomingCall", callMap(callId, *fields))

  /** Presses a button of the call notification as Android delivers it. */
  private fun press(button: String) {
    // Fails unless exactly one notification is showing and it has exactly one action with this
    // title. send() fires that action's PendingIntent, and idling the looper runs the broadcast or
    // activity start that follows.
    shadowOf(notificationManager).allNotifications.single().actions.single { it.title == button }.actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun reportIncomingCallRingsUntilTheWindowPasses() {
    // A numeric ring timeout is echoed in the incomingcall event, and the notification shows
    // Decline before Accept.
    assertEquals(null, report("in-8", "ringTimeoutMs" to 20_000.0, "mode" to "voice").error)
    val notification = shadowOf(notificationManager).allNotifications.single()
    assertEquals(listOf("Decline", "Accept"), notification.actions.map { it.title })
    assertEquals(listOf("Mom" to "Incoming voice call"), notifications())
    assertEquals(20_000.0, js.heard("ixnetix.incomingcall").single()["ringTimeoutMs"])

    // Once the 20 s window passes, the notification is gone and JS hears calldismissed with reason
    // unanswered.
    idle(20)
    assertEquals(emptyList<Any>(), notifications())
    assertEquals(listOf(mapOf("callId" to "in-8", "reason" to "unanswered")), js.heard("ixnetix.calldismissed"))

    // A string ringTimeoutMs of "15000" gives 15000. An expiresAt 30 s ahead in milliseconds gives
    // 30000. No hint gives the 45000 default.
    report("in-8s", "ringTimeoutMs" to "15000")
    report("in-8e", "expiresAt" to "${System.currentTimeMillis() + 30_000}")
    report("in-8d")
    assertEquals(listOf(15_000.0, 30_000.0, 45_000.0), js.heard("ixnetix.incomingcall").drop(1).map { it["ringTimeoutMs"] })
    // Without a callId the promise is rejected with the code incoming_report_failed.
    assertEquals("incoming_report_failed", report(null).error)
  }

  @Test
  fun acceptOpensTheAppAndDeclineRejectsAndBothReachJs() {
    report("in-9a")
    // Android 12+ lets no receiver that a notification started open an activity.
    assertTrue(shadowOf(shadowOf(notificationManager).allNotifications.single().actions[1].actionIntent).isActivityIntent)
    // Accept starts MainActivity with the call id under ixnetix.callId; setting that activity up
    // is what delivers accepted to JS.
    press("Accept")
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component?.className)
    assertEquals("in-9a", opened.getStringExtra("ixnetix.callId"))
    Robolectric.buildActivity(MainActivity::class.java, opened).setup()
    report("in-9r")
    // Decline cancels the notification, and JS hears accepted then rejected.
    press("Decline")
    assertEquals(emptyList<Any>(), notifications())
    assertEquals(listOf("accepted", "rejected"), js.heard("ixnetix.callaction").map { it["type"] })
  }

  @Test
  fun anAcceptBroadcastOpensTheAppAndReachesJsOnce() {
    report("in-9b")
    // An accept broadcast sent straight to the receiver also starts MainActivity. After the
    // activity is set up, JS must have heard accepted exactly once.
    app.sendBroadcast(Intent(app, IxneTixCallActionReceiver::class.java).setAction(IxneTixCallNotifier.ACTION_ACCEPT).putExtra(IxneTixCallNotifier.EXTRA_CALL_ID, "in-9b"))
    shadowOf(Looper.getMainLooper()).idle()
    Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    assertEquals(listOf(mapOf("type" to "accepted", "callId" to "in-9b")), js.heard("ixnetix.callaction"))
  }

  @Test
  fun anActionWithoutModuleIsQueuedForConfigureAndAddListener() {
    report("in-9q")
    // With the module invalidated, a Decline press has no module to emit to. The action is kept
    // and delivered when JS next calls addListener for ixnetix.callaction.
    js.context.nativeModules.getValue(INCOMING).invalidate()
    press("Decline")
    assertEquals(emptyList<Any>(), js.heard("ixnetix.callaction"))
    js.call(INCOMING, "addListener", "ixnetix.callaction")
    assertEquals(listOf(mapOf("type" to "rejected", "callId" to "in-9q")), js.heard("ixnetix.callaction"))
  }

  @Test
  fun answerConnectEndAndOutgoingCalls() {
    report("in-10a")
    report("in-10c")
    report("in-10e")
    // answerCall returns true for a reported call and false for an unknown id.
    assertEquals(true, js.promise(INCOMING, "answerCall", "in-10a").value)
    assertEquals(false, js.promise(INCOMING, "answerCall", "unknown").value)
    assertEquals(true, js.promise(INCOMING, "reportCallConnected", "in-10c").settled)
    assertEquals(true, js.promise(INCOMING, "endCall", "in-10e", "hangup").settled)
    assertEquals(emptyList<Any>(), notifications())
    // All three notifications are gone, answered and connected calls stay live while the ended one
    // does not, and after 60 s none of them is dismissed as unanswered.
    assertEquals(listOf(true, true, false), listOf("in-10a", "in-10c", "in-10e").map { IncomingCallsModule.hasLiveCall(it) })
    idle(60)
    assertEquals(emptyList<Any>(), js.heard("ixnetix.calldismissed"))
    assertEquals(true, js.promise(INCOMING, "reportOutgoingCall", "out-10", "Dad", false).settled)
  }

  @Test
  fun getInitialCallHandsOutTheLiveCallOnce() {
    report("in-11")
    // getInitialCall hands out the live call once and then returns null.
    assertEquals("in-11", (js.promise(INCOMING, "getInitialCall").value as? ReadableMap)?.getString("callId"))
    assertNull(js.promise(INCOMING, "getInitialCall").value)

    report("in-11a")
    js.promise(INCOMING, "answerCall", "in-11a")
    // 60 s is past the 45 s default window, yet the answered call is still handed out, marked
    // answered.
    idle(60)
    val answered = js.promise(INCOMING, "getInitialCall").value as ReadableMap
    assertEquals(true, answered.getBoolean("answered"))
  }

  @Test
  fun configureMakesTheCallChannelAndReplaysAnEarlyToken() {
    // A channel under the old id ixnetix.calls is deleted on configure, and ixnetix.calls.v2 is
    // created with high importance.
    notificationManager.createNotificationChannel(NotificationChannel("ixnetix.calls", "old", NotificationManager.IMPORTANCE_HIGH))
    js.context.nativeModules.getValue(INCOMING).invalidate()
    // A token set while the module was invalidated is replayed to JS as a pushtoken event on
    // configure and is also returned by getPushToken.
    IxneTixCallPush.setToken(app, "token-12")
    js.promise(INCOMING, "configure", Arguments.createMap())
    assertNull(notificationManager.getNotificationChannel("ixnetix.calls"))
    assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("ixnetix.calls.v2").importance)
    assertEquals("token-12", js.heard("ixnetix.pushtoken").last()["token"])
    assertEquals("token-12", js.promise(INCOMING, "getPushToken").value)
  }

  @Test
  fun fullScreenIntentAndNotificationPermission() {
    // Android 14+ has not granted full-screen intents to the app.
    assertEquals(listOf(false, false), listOf(js.promise(INCOMING, "canUseFullScreenIntent").value, js.call("CallNative", "canUseFullScreenIntent")))
    // Both modules answer the same permission queries with the same values.
    assertEquals(listOf(true, true), listOf(js.promise(INCOMING, "areNotificationsEnabled").value, js.call("CallNative", "areNotificationsEnabled")))
    shadowOf(notificationManager).setNotificationsEnabled(false)
    assertEquals(listOf(false, false), listOf(js.promise(INCOMING, "areNotificationsEnabled").value, js.call("CallNative", "areNotificationsEnabled")))
    assertEquals(true, js.promise(INCOMING, "openFullScreenIntentSettings").value)
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
    assertEquals("package:com.evbevik.pingsafe", settings.dataString)
    // CallNative opens the same full-screen-intent settings screen for this package, compared
    // through toUri.
    assertEquals(true, js.call("CallNative", "openFullScreenIntentSettings"))
    assertEquals(settings.toUri(0), shadowOf(app).nextStartedActivity.toUri(0))
  }

  @Test
  fun deliverCallShowsAndDismissesAPushedCall() {
    // deliverCall accepts snake_case keys, and a payload without mode rings as video.
    IxneTixCallPush.deliverCall(app, mapOf("call_id" to "in-15", "caller_name" to "Dad"))
    assertEquals(listOf("Dad" to "Incoming video call"), notifications())
    assertEquals("in-15", js.heard("ixnetix.incomingcall").single()["callId"])
    // A call_dismiss payload with a camelCase callId cancels the call and passes its reason to
    // calldismissed.
    IxneTixCallPush.deliverCall(app, mapOf("type" to "call_dismiss", "callId" to "in-15", "reason" to "answered_elsewhere"))
    assertEquals(emptyList<Any>(), notifications())
    assertEquals(listOf(mapOf("callId" to "in-15", "reason" to "answered_elsewhere")), js.heard("ixnetix.calldismissed"))
  }

  @Test
  fun ringWindowRules() {
    // now is in milliseconds and expiresAt is given in seconds. "30000.9" wins over expiresAt and
    // is cut to 30000. expiresAt 60 s ahead gives 60000, no hints give 45000, and 500000 is capped
    // at 120000. An expiry 5 s in the past still gives 10000.
    val now = 1_700_000_000_000L
    assertEquals(30_000L, IxneTixIncomingCall.ringWindowMs("30000.9", "${now / 1000 + 60}", now))
    assertEquals(60_000L, IxneTixIncomingCall.ringWindowMs(null, "${now / 1000 + 60}", now))
    assertEquals(45_000L, IxneTixIncomingCall.ringWindowMs(null, null, now))
    assertEquals(120_000L, IxneTixIncomingCall.ringWindowMs("500000", null, now))
    assertEquals(10_000L, IxneTixIncomingCall.ringWindowMs(null, "${now - 5_000}", now))
    // Answered, the call is live at now + 149999 but not at now + 150000. Unanswered, it is live
    // up to 44999 ms after receipt but not at 45000.
    val answered = IxneTixIncomingCall("c", "Mom", "", "voice", receivedAt = now, answered = true, answeredAt = now + 60_000)
    assertEquals(listOf(true, false), listOf(answered.isLive(now + 149_999), answered.isLive(now + 150_000)))
    assertEquals(listOf(true, false), listOf(answered.copy(answered = false).isLive(now + 44_999), answered.copy(answered = false).isLive(now + 45_000)))
  }

  @Test
  fun timestampRules() {
    // 1700000000 is read as seconds and multiplied by 1000, while 1700000000123 is kept as
    // milliseconds.
    assertEquals(1_700_000_000_000L, IxneTixIncomingCall.parseTimestampMs("1700000000"))
    assertEquals(1_700_000_000_123L, IxneTixIncomingCall.parseTimestampMs("1700000000123"))
    // The +05:30 offset is subtracted, giving the same instant as 1700000000 s, and the .5
    // fraction is dropped. Text that does not parse gives null, and isoTimestamp writes UTC with
    // milliseconds and a Z.
    assertEquals(1_700_000_000_000L, IxneTixIncomingCall.parseTimestampMs("2023-11-15T03:43:20.5+05:30"))
    assertNull(IxneTixIncomingCall.parseTimestampMs("tomorrow"))
    assertEquals("2023-11-14T22:13:20.123Z", IxneTixIncomingCall.isoTimestamp(1_700_000_000_123L))
  }
}
