package com.solromex.cobblemonriderscall.network

import kotlin.math.abs

data class Free3dMountPoseSync(
    val quaternionX: Float,
    val quaternionY: Float,
    val quaternionZ: Float,
    val quaternionW: Float,
    val rideXRot: Float,
    val rideYRot: Float,
) {
    // Every component must be finite, and the quaternion must be a unit quaternion.
    val isValid: Boolean
        get() {
            // Widened to double so the finiteness test and the norm below use one precision.
            val values = doubleArrayOf(
                quaternionX.toDouble(),
                quaternionY.toDouble(),
                quaternionZ.toDouble(),
                quaternionW.toDouble(),
                rideXRot.toDouble(),
                rideYRot.toDouble(),
            )
            // NaN or infinity in any rotation or angle rejects the whole pose.
            if (values.any { !it.isFinite() }) {
                return false
            }

            // The norm squared must be above a tiny floor and within the tolerance of 1.
            val quaternionNormSquared =
                quaternionX.toDouble() * quaternionX +
                    quaternionY.toDouble() * quaternionY +
                    quaternionZ.toDouble() * quaternionZ +
                    quaternionW.toDouble() * quaternionW
            // Example: a norm squared of 1.0008 passes the 0.001 tolerance, while 1.002 fails.
            return quaternionNormSquared.isFinite() &&
                quaternionNormSquared > MIN_QUATERNION_NORM_SQUARED &&
                abs(quaternionNormSquared - 1.0) <= UNIT_QUATERNION_NORM_SQUARED_TOLERANCE
        }

    companion object {
        // A quaternion whose norm squared is below this cannot be normalized.
        private const val MIN_QUATERNION_NORM_SQUARED = 1.0e-12
        /**
         * Compared against the norm squared, not the norm itself.
         */
        private const val UNIT_QUATERNION_NORM_SQUARED_TOLERANCE = 0.001
    }
}
