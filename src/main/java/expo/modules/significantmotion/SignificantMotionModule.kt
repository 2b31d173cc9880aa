/*
 * Bridges the Android significant-motion trigger sensor to JS. start arms a one-shot trigger
 * request. Each trigger holds a partial wake lock, emits onSignificantMotion with a wall-clock
 * timestamp, then requests the trigger again while armed is still true. stop clears armed and
 * cancels the pending request. The manager and sensor are looked up from the React context on
 * every call, and each entry point returns false or null when either is missing.
 */
package expo.modules.significantmotion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.PowerManager
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

internal const val TAG = "PingSafeSMD"

// How long the CPU is held awake after a trigger.
internal const val WAKE_LOCK_TIMEOUT_MS = 10_000L

class SignificantMotionModule : Module() {

    /**
     * Set by start and cleared by stop; the listener reads it after each trigger to decide whether
     * to request another one.
     */
    private var armed = false
    /**
     * Created on the first trigger and reused; it is not reference counted, so repeated acquires
     * do not pile up holds.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private val triggerListener = object : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent?) {
            // Keep the CPU awake briefly while the event is dispatched.
            holdCpuBriefly()

            Log.i(TAG, "Significant motion trigger — CPU woken")
            sendEvent("onSignificantMotion", mapOf("timestamp" to System.currentTimeMillis()))

            // TriggerEventListener is one-shot, re-arm for the next event.
            if (armed) {
                val sensor = getSensor() ?: return
                // Passes the same listener object again; a missing manager counts as a failed
                // re-arm.
                val started = getSensorManager()?.requestTriggerSensor(this, sensor) ?: false
                if (!started) Log.w(TAG, "re-arm failed")
            }
        }
    }

    override fun definition() = ModuleDefinition {
        Name("SignificantMotion")
        Events("onSignificantMotion")

        Function("isAvailable") { getSensor() != null }

        Function("start") {
            val mgr = getSensorManager() ?: return@Function false
            val sensor = getSensor() ?: return@Function false
            armed = true
            // armed is set before this request, so it stays true even when the request returns
            // false.
            val ok = mgr.requestTriggerSensor(triggerListener, sensor)
            Log.i(TAG, "start: requestTriggerSensor=$ok")
            ok
        }

        Function("stop") {
            armed = false
            getSensor()?.let { sensor ->
                getSensorManager()?.cancelTriggerSensor(triggerListener, sensor)
            }
            Log.i(TAG, "stopped")
            true
        }
    }

    private fun getSensorManager(): SensorManager? =
        appContext.reactContext?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    private fun getSensor(): Sensor? =
        getSensorManager()?.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)

    private fun holdCpuBriefly() {
        try {
            if (wakeLock == null) {
                wakeLock = (appContext.reactContext
                    ?.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PingSafe:smd")
                    ?.apply { setReferenceCounted(false) }
            }
            // Each trigger acquires again with a fresh timeout; any exception is logged and
            // swallowed.
            wakeLock?.acquire(WAKE_LOCK_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.w(TAG, "wake lock acquire failed", e)
        }
    }
}
