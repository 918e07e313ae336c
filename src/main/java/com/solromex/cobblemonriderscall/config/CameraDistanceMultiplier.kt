/*
 * Holds a camera distance multiplier as whole hundredths between 50 and 400, that is 0.50 to 4.00.
 * ofHundredths throws on out-of-range input, while parse returns null for non-decimal text, more
 * than two fractional digits or values outside that range.
 */
package com.solromex.cobblemonriderscall.config

import java.math.BigDecimal

/** Canonical two-decimal camera distance multiplier. */
@JvmInline
value class CameraDistanceMultiplier private constructor(val hundredths: Int) {
    val asFloat: Float
        get() = hundredths / 100.0f

    /**
     * Whole part then zero-padded remainder, so 125 shows as 1.25 and 50 as 0.50.
     */
    val display: String
        get() = "%d.%02d".format(hundredths / 100, hundredths % 100)

    companion object {
        const val MIN_HUNDREDTHS = 50
        const val MAX_HUNDREDTHS = 400
        const val DEFAULT_HUNDREDTHS = 100
        val ONE = CameraDistanceMultiplier(DEFAULT_HUNDREDTHS)

        @JvmStatic
        fun ofHundredths(hundredths: Int): CameraDistanceMultiplier {
            require(hundredths in MIN_HUNDREDTHS..MAX_HUNDREDTHS) {
                "camera distance multiplier must be in hundredths [50, 400]"
            }
            return CameraDistanceMultiplier(hundredths)
        }

        /** Accepts only decimal text with at most two fractional digits. */
        @JvmStatic
        fun parse(value: String): CameraDistanceMultiplier? {
            val decimal = try {
                BigDecimal(value)
            } catch (_: NumberFormatException) {
                return null
            }
            return fromBigDecimal(decimal)
        }

        internal fun fromBigDecimal(value: BigDecimal): CameraDistanceMultiplier? {
            // Scale counts fractional digits, so 1.005 is rejected but 1.50 passes; exponent text
            // such as 1E0 has scale zero and becomes 100.
            if (value.scale() > 2) return null
            val minimum = BigDecimal.valueOf(MIN_HUNDREDTHS.toLong(), 2)
            val maximum = BigDecimal.valueOf(MAX_HUNDREDTHS.toLong(), 2)
            if (value < minimum || value > maximum) return null
            val hundredths = try {
                // Shifting two places turns 1.25 into 125.
                value.movePointRight(2).intValueExact()
            } catch (_: ArithmeticException) {
                return null
            }
            return CameraDistanceMultiplier(hundredths)
        }
    }
}
