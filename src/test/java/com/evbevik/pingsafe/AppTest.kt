/*
 * Robolectric tests of how the app starts and how MainActivity handles the lock screen. One test
 * checks the host's native module names and their order. The others launch MainActivity with a
 * pingsafe.callId extra and check the show-when-locked and turn-screen-on flags against calls held
 * in CallHolder, using idle to pass the wake window. The last checks the back press.
 */
package com.evbevik.pingsafe

import android.content.Intent
import expo.modules.callnative.CallHolder
import expo.modules.callnative.IncomingCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startCreatesEveryModuleThatTheAppLists() {
    val names = Js().context.nativeModules.keys
    assertEquals(listOf("IxneTixRtcIncoming", "IxneTixRtcTones", "IxneTixRtcAudio", "CallNative", "SignificantMotion", "StepCounter"), names.toList())
  }

  @Test
  fun aHeldCallWakesTheLockScreenFor45sAndASecondCallRestartsTheWindow() {
    CallHolder.retain(IncomingCall("wake-1", "Mom", "", "voice"))
    val controller = launch("pingsafe.callId" to "wake-1")
    val activity = shadowOf(controller.get())
    assertTrue(activity.showWhenLocked && activity.turnScreenOn)

    // 30 s into the first window a second held call arrives through newIntent. At 60 s the flags
    // are still set, so the window restarted with that call, and they clear by 75 s, 45 s after
    // it.
    idle(30)
    CallHolder.retain(IncomingCall("wake-2", "Dad", "", "video"))
    controller.newIntent(Intent().putExtra("pingsafe.callId", "wake-2"))
    idle(30)
    assertTrue(activity.showWhenLocked && activity.turnScreenOn)

    idle(15)
    assertFalse(activity.showWhenLocked || activity.turnScreenOn)
  }

  @Test
  fun aCallIdThatCallHolderDoesNotHoldChangesNothing() {
    CallHolder.retain(IncomingCall("held", "Mom", "", "voice"))
    // Only a call id that CallHolder holds wakes the screen; an unknown id leaves both flags off.
    val activity = shadowOf(launch("pingsafe.callId" to "unknown").get())
    assertFalse(activity.showWhenLocked || activity.turnScreenOn)
  }

  @Test
  fun backOnSdk35TakesTheDefaultBehaviour() {
    val activity = launch().get()
    // Back finishes the activity instead of moving the task to the back.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }
}
