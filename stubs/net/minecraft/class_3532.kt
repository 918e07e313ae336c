// Stand-in for Minecraft's MathHelper (intermediary class_3532): small numeric helpers.
package net.minecraft

import kotlin.math.abs
import kotlin.math.floor

object class_3532 {
    /** Largest integer not above the value. */
    @JvmStatic
    fun method_15357(value: Double): Int = floor(value).toInt()

    /** The same angle in [-180, 180). */
    @JvmStatic
    fun method_15393(degrees: Float): Float {
        var wrapped = degrees % 360.0f
        if (wrapped >= 180.0f) wrapped -= 360.0f
        if (wrapped < -180.0f) wrapped += 360.0f
        return wrapped
    }

    /** Moves `from` toward `to` by at most `step` degrees, going the short way round; the result is not wrapped. */
    @JvmStatic
    fun method_15388(from: Float, to: Float, step: Float): Float {
        val difference = method_15393(to - from)
        val limit = abs(step)
        return from + difference.coerceIn(-limit, limit)
    }
}
