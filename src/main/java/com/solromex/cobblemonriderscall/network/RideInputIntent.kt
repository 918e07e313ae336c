/*
 * Holds one rider input sample as three signed axis bytes plus a sprint flag, and NONE is the
 * all-zero sample without sprinting.
 */
package com.solromex.cobblemonriderscall.network

internal data class RideInputIntent(
    val strafe: Byte,
    val vertical: Byte,
    val forward: Byte,
    val sprinting: Boolean,
) {
    // Each axis allows only -1, 0 and 1.
    val isValid: Boolean
        get() = strafe.toInt() in VALID_AXIS &&
            vertical.toInt() in VALID_AXIS &&
            forward.toInt() in VALID_AXIS

    companion object {
        private val VALID_AXIS = -1..1

        val NONE = RideInputIntent(0, 0, 0, false)
    }
}
