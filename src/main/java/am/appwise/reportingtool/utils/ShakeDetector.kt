/*
 * Turns raw accelerometer readings into counted shake events for one OnShakeListener. start
 * registers the detector with a SensorManager, and each reading then passes a g-force filter and a
 * timing filter that share shakeTimestamp and shakeCount between calls.
 */
package am.appwise.reportingtool.utils

import am.appwise.reportingtool.listeners.OnShakeListener
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

/**
 * Calls the listener when the acceleration goes well above gravity. Shakes closer together than
 * SHAKE_SLOP_TIME_MS count as one; the count starts again after SHAKE_COUNT_RESET_TIME_MS of quiet.
 */
class ShakeDetector(context: Context, private val listener: OnShakeListener) : SensorEventListener {

    companion object {
        private const val SHAKE_THRESHOLD_GRAVITY = 2.7f
        private const val SHAKE_SLOP_TIME_MS = 500L
        private const val SHAKE_COUNT_RESET_TIME_MS = 3000L
    }

    /**
     * Starting at minus the slop time lets the first shake through even near boot: for now = 0, 0
     * < -500 + 500 is false.
     */
    private var shakeTimestamp = -SHAKE_SLOP_TIME_MS
    private var shakeCount = 0

    fun start(sensorManager: SensorManager) {
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // Example: a reading of (0, 0, 30) gives 30 / 9.81 ≈ 3.06 g, above 2.7; a phone at rest
        // gives about 1 g.
        val gForce = Math.sqrt((x * x + y * y + z * z).toDouble()) / SensorManager.GRAVITY_EARTH
        if (gForce <= SHAKE_THRESHOLD_GRAVITY) return

        val now = SystemClock.elapsedRealtime()
        if (now < shakeTimestamp + SHAKE_SLOP_TIME_MS) return
        // Example: shakes at 1000 and 2000 ms get counts 1 and 2; one at 6000 ms, over 3000 ms
        // after the last, restarts at 1.
        if (now > shakeTimestamp + SHAKE_COUNT_RESET_TIME_MS) shakeCount = 0
        shakeTimestamp = now
        listener.onShake(++shakeCount)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
