// Stand-in for Minecraft's BlockState (intermediary class_2680): a named block that is either a solid full cube or passable, with its fluid.
package net.minecraft

/**
 * Collision ignores world, position and context here: a full cube when solid, else empty.
 */
class class_2680(val name: String, val solid: Boolean, private val fluid: class_3610 = class_3610.EMPTY) {
    /** Collision shape, in block-local coordinates. */
    fun method_26194(world: class_1937, pos: class_2338, context: class_3726): class_265 =
        if (solid) class_265.FULL_CUBE else class_265.EMPTY

    fun method_26227(): class_3610 = fluid

    override fun toString(): String = "BlockState[$name]"

    companion object {
        @JvmField val AIR = class_2680("minecraft:air", false)
        @JvmField val STONE = class_2680("minecraft:stone", true)

        /** A passable block holding the fluid at the given height. */
        @JvmStatic
        fun ofFluid(fluid: class_3611, height: Float = class_3610.SOURCE_HEIGHT): class_2680 =
            if (fluid === class_3611.EMPTY) AIR else class_2680(fluid.id.toString(), false, class_3610(fluid, height))
    }
}
