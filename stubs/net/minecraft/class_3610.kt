// Stand-in for Minecraft's FluidState (intermediary class_3610): a fluid and how high it fills its block.
package net.minecraft

/**
 * Height ignores neighbours. Minecraft gives 1 when the same fluid is above.
 */
class class_3610(private val fluid: class_3611, private val height: Float) {
    fun method_15769(): Boolean = fluid === class_3611.EMPTY

    fun method_15767(tag: class_6862<class_3611>): Boolean = fluid.isIn(tag)

    /** Filled height within the block, 0 to 1. */
    fun method_15763(world: class_1937, pos: class_2338): Float = height

    override fun toString(): String = if (method_15769()) "FluidState[empty]" else "FluidState[$fluid, height=$height]"

    companion object {
        /** Height of a still source block. */
        const val SOURCE_HEIGHT = 8.0f / 9.0f

        @JvmField val EMPTY = class_3610(class_3611.EMPTY, 0.0f)
    }
}
