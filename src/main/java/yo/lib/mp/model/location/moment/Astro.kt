package yo.lib.mp.model.location.moment

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** The sky seen from a place at a time: the sun's elevation and the moon's phase (low-precision formulas). */
class Astro {
    @JvmField
    val sunMoonState = SunMoonState()

    fun update(gmt: Long, latitude: Float, longitude: Float) {
        sunMoonState.sunPosition.elevation = computeSunElevation(gmt, latitude, longitude)
        sunMoonState.phase = computeMoonPhase(gmt)
    }

    class SunMoonState {
        @JvmField
        val sunPosition = Position()
        /** The lit part of the moon, 0 at new moon to 1 at full moon. */
        @JvmField
        var phase = Double.NaN
    }

    class Position {
        /** Degrees above the horizon, NaN when the place is not known. */
        @JvmField
        var elevation = Double.NaN
    }

    companion object {
        /** The elevation of the sun's centre when its upper edge shows at the horizon, with refraction. */
        const val HORIZON = -0.833
        private const val SYNODIC_MONTH_DAYS = 29.530588853
        /** A new moon, 2000-01-06 18:14 GMT, in days from J2000. */
        private const val NEW_MOON_J2000_DAYS = 5.2597

        /**
         * Days since the J2000 epoch (2000-01-01 12:00 GMT), which lies 10957.5 days after the
         * Unix epoch.
         */
        private fun j2000Days(gmt: Long): Double = gmt / 86400000.0 - 10957.5

        /** The sun's elevation in degrees at the time and place. */
        @JvmStatic
        fun computeSunElevation(gmt: Long, latitude: Float, longitude: Float): Double {
            // An unknown place gives NaN, which isNight() reads as not night.
            if (latitude.isNaN() || longitude.isNaN()) return Double.NaN
            val d = j2000Days(gmt)
            val g = Math.toRadians(357.529 + 0.98560028 * d)
            val l = Math.toRadians(280.459 + 0.98564736 * d + 1.915 * sin(g) + 0.020 * sin(2 * g))
            val e = Math.toRadians(23.439 - 0.00000036 * d)
            val declination = asin(sin(e) * sin(l))
            val rightAscension = atan2(cos(e) * sin(l), cos(l))
            // May be negative for times before J2000; the cosine below is unaffected.
            val siderealDegrees = (280.46061837 + 360.98564736629 * d) % 360
            val hourAngle = Math.toRadians(siderealDegrees + longitude) - rightAscension
            val lat = Math.toRadians(latitude.toDouble())
            return Math.toDegrees(asin(sin(lat) * sin(declination) + cos(lat) * cos(declination) * cos(hourAngle)))
        }

        /** The moon's age in days since the last new moon. */
        @JvmStatic
        fun computeMoonAge(gmt: Long): Double {
            // Kotlin's % keeps the sign of the dividend, so times before the reference new moon
            // give a negative age.
            val age = (j2000Days(gmt) - NEW_MOON_J2000_DAYS) % SYNODIC_MONTH_DAYS
            // Brings the age into [0, 29.53).
            return if (age < 0) age + SYNODIC_MONTH_DAYS else age
        }

        @JvmStatic
        fun computeMoonPhase(gmt: Long): Double = (1 - cos(2 * PI * computeMoonAge(gmt) / SYNODIC_MONTH_DAYS)) / 2

        /** Whether the moon grows, from new moon to full moon. */
        @JvmStatic
        fun isMoonGrowing(gmt: Long): Boolean = computeMoonAge(gmt) < SYNODIC_MONTH_DAYS / 2
    }
}
