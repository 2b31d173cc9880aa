/*
 * Robolectric tests of the app's Expo modules, called by name through Js. They cover how
 * CallNative hands over pushed calls, its events while JS observes, call volume and
 * keep-screen-on, how SignificantMotion arms and re-arms, and StepCounter's one-shot reading.
 * TriggerSensors shadows the system sensor manager so that a trigger listener stays armed until it
 * fires or is cancelled. Tests read its companion's armed field to see whether a module re-armed.
 */
package com.evbevik.pingsafe

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEventListener
import android.media.AudioManager
import android.view.WindowManager
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensorManager

/** Trigger sensors as the device has them: one listener is armed until it fires once or is cancelled. */
@Implements(className = "android.hardware.SystemSensorManager", isInAndroidSdk = false)
class TriggerSensors : ShadowSensorManager() {
  /**
   * Stores the listener as the armed one and reports the request as accepted, so the module sees a
   * successful arm.
   */
  @Implementation
  protected fun requestTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor): Boolean {
    armed = listener
    return true
  }

  @Implementation
  @Suppress("UNUSED_PARAMETER")
  protected fun cancelTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor, disable: Boolean): Boolean {
    // Clears armed whichever listener is passed, so any cancel disarms.
    armed = null
    return true
  }

  companion object {
    /**
     * Lives in the companion rather than in a shadow instance, so a test sets it to null before
     * relying on it.
     */
    var armed: TriggerEventListener? = null

    /**
     * Disarms before it delivers, as a one-shot trigger does, so armed is non-null afterwards only
     * if the listener requested again inside onTrigger. Throws if nothing is armed.
     */
    fun fire() = armed!!.also { armed = null }.onTrigger(null)
  }
}

private const val CALL_NATIVE = "CallNative"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TriggerSensors::class])
class ExpoModulesTest {
  private val js = Js()
  /**
   * Shadow of the application's sensor manager; sensors added through it are the ones the modules
   * find.
   */
  private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

  /**
   * Builds a sensor of the given type, registers it, and returns it so a test can send events from
   * it.
   */
  private fun addSensor(type: Int) = SensorBuilder.newBuilder().setType(type).build().also { sensors.addSensor(it) }

  @Test
  fun callNativeHandsOverCallsAndSendsEventsOnlyWhileJsObserves() {
    // A call pushed before JS observes is held. The first takePendingCall returns it, with
    // callerId empty and mode video where the push gave neither, and a second returns null because
    // taking clears it.
    push("type" to "rtc_call", "callId" to "cn-1", "callerName" to "Mom")
    assertEquals(mapOf("callId" to "cn-1", "callerName" to "Mom", "callerId" to "", "mode" to "video"), js.call(CALL_NATIVE, "takePendingCall"))
    assertNull(js.call(CALL_NATIVE, "takePendingCall"))

    // Only pushes between startObserving and stopObserving reach JS: cn-2's ring and cancel are
    // heard with the cancel's reason, and cn-3's are not.
    js.call(CALL_NATIVE, "startObserving")
    push("type" to "rtc_call", "callId" to "cn-2")
    push("type" to "rtc_call_cancel", "callId" to "cn-2", "reason" to "timeout")
    js.call(CALL_NATIVE, "stopObserving")
    push("type" to "rtc_call", "callId" to "cn-3")
    push("type" to "rtc_call_cancel", "callId" to "cn-3")
    assertEquals(listOf("cn-2"), js.heard("onIncomingCall").map { it["callId"] })
    assertEquals(listOf(mapOf("callId" to "cn-2", "reason" to "timeout")), js.heard("onCallCancelled"))

    // stopIncomingCall returns true, cancels the showing notification and drops the held call.
    push("type" to "rtc_call", "callId" to "cn-4")
    assertEquals(true, js.call(CALL_NATIVE, "stopIncomingCall"))
    assertEquals(emptyList<Any>(), notifications())
    assertNull(js.call(CALL_NATIVE, "takePendingCall"))
    // A call that is never taken is no longer returned after 45 s of looper time.
    push("type" to "rtc_call", "callId" to "cn-5")
    idle(45)
    assertNull(js.call(CALL_NATIVE, "takePendingCall"))
  }

  @Test
  fun callScreenRaisesTheVoiceCallVolumeAndKeepsTheScreenOn() {
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val activity = js.context.currentActivity!!
    // If max were 15, startCallVolume raises volume 1 to (15 * 0.9).roundToInt() = 14, and
    // getCallVolume reports 14 / 15 as a fraction.
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0)
    assertEquals(true, js.call(CALL_NATIVE, "startCallVolume"))
    assertEquals((max * 0.9).roundToInt(), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
    assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)
    assertEquals((max * 0.9).roundToInt().toDouble() / max, js.call(CALL_NATIVE, "getCallVolume"))
    // startCallVolume leaves a volume that is already above the 90% level at max instead of
    // lowering it.
    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0)
    js.call(CALL_NATIVE, "startCallVolume")
    assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
    // stopCallVolume hands the volume keys back to the default stream.
    js.call(CALL_NATIVE, "stopCallVolume")
    assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.volumeControlStream)

    js.call(CALL_NATIVE, "keepScreenOn")
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    js.call(CALL_NATIVE, "releaseScreenOn")
    assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
  }

  @Test
  fun significantMotionEmitsAndRearmsOnlyWhileStarted() {
    TriggerSensors.armed = null
    // With no significant-motion sensor, both isAvailable and start return false.
    assertEquals(listOf(false, false), listOf(js.call("SignificantMotion", "isAvailable"), js.call("SignificantMotion", "start")))
    addSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
    assertEquals(listOf(true, true), listOf(js.call("SignificantMotion", "isAvailable"), js.call("SignificantMotion", "start")))
    // Two fires give two events with Long timestamps, which works only because the module re-arms
    // inside each trigger, since fire disarms first.
    TriggerSensors.fire()
    TriggerSensors.fire()
    assertEquals(2, js.heard("onSignificantMotion").count { it["timestamp"] is Long })

    // A trigger that reaches the module's listener after stop must not re-arm it, so armed stays
    // null.
    val inFlight = TriggerSensors.armed!!
    js.call("SignificantMotion", "stop")
    inFlight.onTrigger(null)
    assertNull(TriggerSensors.armed)
  }

  @Test
  fun stepCounterResolvesTheFirstReadingOrNull() {
    // Without a step counter the promise resolves null at once.
    val noSensor = js.promise("StepCounter", "getCumulativeSteps")
    assertTrue(noSensor.settled && noSensor.value == null)

    val sensor = addSensor(Sensor.TYPE_STEP_COUNTER)
    val reading = js.promise("StepCounter", "getCumulativeSteps")
    // The first event's value resolves the promise as a Double.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(1234f)).build())
    assertEquals(1234.0, reading.value)

    // With no event the promise is still pending at 2 s and resolves null by 3 s, so the module's
    // timeout lies in between.
    val silent = js.promise("StepCounter", "getCumulativeSteps")
    idle(2)
    assertFalse(silent.settled)
    idle(1)
    assertTrue(silent.settled && silent.value == null)
  }
}
