/*
 * Resolves the shared promise once, with the first step-counter value as a Double, or null if the
 * event has no values. The settled flag is shared with the timeout runnable, so whichever runs
 * first unregisters and resolves, and the other does nothing.
 */
package expo.modules.stepcounter

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import expo.modules.kotlin.Promise

import java.util.concurrent.atomic.AtomicBoolean

internal class StepSensorListener(
    private val settled: AtomicBoolean,
    private val sensorManager: SensorManager,
    private val promise: Promise,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        if (settled.compareAndSet(false, true)) {
            sensorManager.unregisterListener(this)
            promise.resolve(event?.values?.firstOrNull()?.toDouble())
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // no-op
    }
}
