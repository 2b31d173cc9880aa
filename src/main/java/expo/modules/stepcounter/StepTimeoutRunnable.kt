/*
 * Runs after the read timeout. If no reading has claimed the shared settled flag, it unregisters
 * the listener and resolves null, so the promise settles exactly once.
 */
package expo.modules.stepcounter

import android.hardware.SensorManager

import expo.modules.kotlin.Promise

import java.util.concurrent.atomic.AtomicBoolean

internal class StepTimeoutRunnable(
    private val settled: AtomicBoolean,
    private val sensorManager: SensorManager,
    private val listener: StepSensorListener,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        if (settled.compareAndSet(false, true)) {
            sensorManager.unregisterListener(listener)
            promise.resolve(null)
        }
    }
}
