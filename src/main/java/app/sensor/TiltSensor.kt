/*
 * Turns accelerometer samples into two outputs: a shake signal and a smoothed, clamped tilt point
 * read through the synchronized tilt getter. setEnabled and setFastUpdates both go through
 * updateSensorRegistration, which gets the SensorManager on first use, drops any earlier
 * registration and re-registers only while enabled. It uses game rate when fast updates are on and
 * UI rate otherwise. Every event runs shake detection, while tilt is computed only in fast mode,
 * low-pass filtered across events and dispatched through tiltSignal only when it moves past small
 * thresholds.
 */
package app.sensor

import android.content.Context.SENSOR_SERVICE
import android.content.Context.WINDOW_SERVICE
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import core.AppContext
import rs.lib.mp.pixi.TouchPoint
import rs.lib.mp.event.Signal
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin

class TiltSensor {
    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null

    val shakeSignal = Signal<Any?>()
    val tiltSignal = Signal<Any?>()

    // Shake detection state
    private var shakeCount = 0
    private var lastEventTime: Long = 0
    private var lastSampleTime: Long = 0
    private var lastTriggerTime: Long = 0
    private val acceleration = FloatArray(3)

    // Tilt state
    private val windowManager = AppContext.get().getContext().getSystemService(WINDOW_SERVICE) as WindowManager
    /**
     * Read once at construction, so a later change of display rotation is not reflected in the
     * tilt axis.
     */
    private val displayRotation = windowManager.defaultDisplay.rotation
    /**
     * NaN means no previous sample, so the first event after enabling is taken unfiltered.
     */
    private var filteredX = Float.NaN
    private var filteredY = Float.NaN

    private var fastUpdates = false
    private var enabled = false
    private var registered = false

    @get:Synchronized
    val tilt = TouchPoint()

    @Synchronized
    private fun updateTilt(newX: Float, newY: Float) {
        // Small moves are dropped without dispatch: from (0.30, 0.10) to (0.305, 0.14) nothing
        // changes, because x moved under 0.01 and y under 0.05.
        if (abs(tilt.x - newX) < 0.01f && abs(tilt.y - newY) < 0.05f) {
            return
        }
        tilt.x = newX
        tilt.y = newY
        tiltSignal.dispatch(null)
    }

    private val sensorListener = object : SensorEventListener {
        private val shakeThreshold = 350
        private val minSampleInterval = 100L  // ms
        private val shakeResetTime = 500L     // ms
        private val shakeWindow = 1000L       // ms between triggers
        private val shakeCountRequired = 2

        override fun onSensorChanged(event: SensorEvent) {
            val values = event.values
            detectShake(values)

            if (!fastUpdates) return

            // Compute tilt
            var x = values[0]
            val z = values[2]

            // In landscape rotations the screen's horizontal axis is the sensor's Y axis, negated
            // for 90 and taken as is for 270.
            when (displayRotation) {
                Surface.ROTATION_90 -> x = -values[1]
                Surface.ROTATION_270 -> x = values[1]
            }

            var a = x / 9.8f
            var b = z / 9.8f

            if (!filteredX.isNaN()) {
                // Keeps 5% of the new reading and 95% of the previous one: previous 0.2 and new
                // 1.0 give 0.24.
                a = a * 0.05f + filteredX * 0.95f
                b = b * 0.05f + 0.95f * filteredY
            }
            filteredX = a
            filteredY = b

            a = asin(-a)
            // asin gives NaN when the filtered value is beyond ±1, so it saturates to ±π/2 with
            // the sign opposite to filteredX, matching asin(-a).
            if (a.isNaN()) a = if (filteredX < 0) (PI / 2).toFloat() else -(PI / 2).toFloat()
            b = asin(b)
            if (b.isNaN()) b = (PI / 2).toFloat()

            val d = PI.toFloat()
            when {
                // Angles within ±π/4 are doubled (0.3 becomes 0.6); larger ones saturate to ±π/2.
                abs(a) < PI / 4 -> a *= 2f
                a > 0 -> a = d / 2
                else -> a = -(d / 2)
            }

            val xCenter = 0.87266463f
            if (a > xCenter) a = xCenter
            if (a < -xCenter) a = -xCenter

            val yMin = 0.34906584f
            if (b < yMin) b = yMin

            val yRange = 1.0471976f

            // After clamping to ±xCenter, x is rescaled so that bound maps to ±π/2: 0.6 / 0.8727 ×
            // π/2 ≈ 1.08.
            a = (a / xCenter * PI / 2).toFloat()
            // b equal to yMin maps to -π/4 (about -0.785), and yMin + yRange maps to +π/4.
            b = (((b - yMin) / yRange - 0.5) * PI / 2).toFloat()

            updateTilt(a, b)
        }

        @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }

        private fun detectShake(v: FloatArray) {
            // Resets the count after 500 ms without a counted shake and only samples more than 100
            // ms apart. A change of 4 in y+z over 110 ms gives 4/110 × 10000 ≈ 364 > 350, so that
            // sample counts. Two counted samples, more than 1000 ms after the last trigger,
            // dispatch shakeSignal.
            val time = System.currentTimeMillis()
            if (time - lastEventTime > shakeResetTime) shakeCount = 0
            if (time - lastSampleTime > minSampleInterval) {
                val diff = time - lastSampleTime
                val speed = abs(v[1] + v[2] - acceleration[1] - acceleration[2]) / diff * 10000
                if (speed > shakeThreshold) {
                    shakeCount++
                    if (shakeCount >= shakeCountRequired && time - lastTriggerTime > shakeWindow) {
                        lastTriggerTime = time
                        shakeCount = 0
                        shakeSignal.dispatch(null)
                    }
                    lastEventTime = time
                }
                lastSampleTime = time
            }
            // Stored on every event, including those skipped by the sample interval.
            acceleration[0] = v[0]
            acceleration[1] = v[1]
            acceleration[2] = v[2]
        }
    }

    fun setFastUpdates(value: Boolean) {
        if (fastUpdates == value) return
        fastUpdates = value
        // Turning fast mode off forces tilt back to (0, 0), which dispatches tiltSignal unless
        // tilt is already near zero.
        if (!value) updateTilt(0f, 0f)
        updateSensorRegistration()
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) {
            // Clearing the filter keeps readings from an earlier enabled period out of the new
            // average.
            filteredX = Float.NaN
            filteredY = Float.NaN
        }
        updateSensorRegistration()
    }

    private fun updateSensorRegistration() {
        // The manager and the default accelerometer are fetched on the first call and kept.
        val sm = sensorManager ?: run {
            val manager = AppContext.getInstance().getContext().getSystemService(SENSOR_SERVICE) as SensorManager
            sensorManager = manager
            sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            manager
        }

        // Unregistering first lets a rate change take effect and avoids registering the same
        // listener twice.
        if (registered) {
            sm.unregisterListener(sensorListener, sensor)
            registered = false
        }

        if (!enabled) return

        val rate = if (fastUpdates) SensorManager.SENSOR_DELAY_GAME else SensorManager.SENSOR_DELAY_UI
        sm.registerListener(sensorListener, sensor, rate)
        registered = true
    }
}
