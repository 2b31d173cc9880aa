package expo.modules.stepcounter

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicBoolean

internal const val TAG = "PingSafeSteps"

/**
 * How long getCumulativeSteps waits for a reading before resolving null, in milliseconds.
 */
internal const val READ_TIMEOUT_MS = 3000L

/**
 * PingSafeStepCounter — exposes the hardware step counter to JS.
 *
 * Returns the cumulative step count since last device reboot via the Android
 * TYPE_STEP_COUNTER sensor.
 *
 * Returns null if the sensor is unavailable, has not produced a reading
 * within 3000ms, or is otherwise inaccessible.
 */
class StepCounterModule : Module() {

    private fun getSensorManager(): SensorManager? =
        appContext.reactContext?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    private fun getSensor(): Sensor? =
        getSensorManager()?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    override fun definition() = ModuleDefinition {
        Name("StepCounter")

        Function("isAvailable") { getSensor() != null }

        AsyncFunction("getCumulativeSteps") { promise: Promise ->
            val mgr = getSensorManager()
            val sensor = getSensor()
            // With no sensor manager or no step counter, resolve null at once.
            if (mgr == null || sensor == null) {
                promise.resolve(null)
                return@AsyncFunction
            }
            // This flag is shared by the listener, the timeout and the failure path. Whichever
            // sets it first resolves the promise, so it resolves exactly once.
            val settled = AtomicBoolean(false)
            val listener = StepSensorListener(settled, mgr, promise)
            val registered = try {
                mgr.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            } catch (e: Exception) {
                Log.w(TAG, "registerListener failed", e)
                false
            }
            // Registration failed, so no reading will come. Resolve null now and schedule no
            // timeout.
            if (!registered) {
                if (settled.compareAndSet(false, true)) promise.resolve(null)
                return@AsyncFunction
            }
            // Resolve null if no reading arrives before the timeout.
            Handler(Looper.getMainLooper()).postDelayed(
                StepTimeoutRunnable(settled, mgr, listener, promise),
                READ_TIMEOUT_MS
            )
        }
    }
}
