// Stand-in for Minecraft's EntityDimensions (intermediary class_4048): an entity's width, height and eye height.
package net.minecraft

class class_4048 @JvmOverloads constructor(
    private val width: Float,
    private val height: Float,
    private val eyeHeight: Float = height * 0.85f,
    private val fixed: Boolean = false,
) {
    fun comp_2185(): Float = width
    fun comp_2186(): Float = height
    fun comp_2188(): Float = eyeHeight

    /** Scaled by a factor; fixed dimensions stay as they are. */
    fun method_18383(factor: Float): class_4048 =
        if (fixed || factor == 1.0f) this else class_4048(width * factor, height * factor, eyeHeight * factor, false)

    /** The box of these dimensions with its bottom centre at the position. */
    fun method_30757(pos: class_243): class_238 = method_18377(pos.field_1352, pos.field_1351, pos.field_1350)

    /** The box of these dimensions with its bottom centre at x, y, z. */
    fun method_18377(x: Double, y: Double, z: Double): class_238 {
        val half = width / 2.0
        return class_238(x - half, y, z - half, x + half, y + height, z + half)
    }

    /**
     * Floats compare with == here. Minecraft's record uses Float.compare, which differs on NaN and
     * -0.0.
     */
    override fun equals(other: Any?): Boolean = other is class_4048 &&
        other.width == width && other.height == height && other.eyeHeight == eyeHeight && other.fixed == fixed
    override fun hashCode(): Int = listOf(width, height, eyeHeight, fixed).hashCode()
    override fun toString(): String = "EntityDimensions[width=$width, height=$height, eyeHeight=$eyeHeight, fixed=$fixed]"

    companion object {
        /** Dimensions that scale (changing). */
        @JvmStatic
        fun method_18385(width: Float, height: Float): class_4048 = class_4048(width, height)
    }
}
