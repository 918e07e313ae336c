// Stand-in for Minecraft's BlockPos (intermediary class_2338): integer block coordinates.
package net.minecraft

import kotlin.math.floor

data class class_2338(private val x: Int, private val y: Int, private val z: Int) {
    fun method_10263(): Int = x
    fun method_10264(): Int = y
    fun method_10260(): Int = z

    override fun toString(): String = "BlockPos($x, $y, $z)"

    companion object {
        /** Every position in the inclusive cuboid, x fastest, then y, then z. */
        @JvmStatic
        fun method_10094(minX: Int, minY: Int, minZ: Int, maxX: Int, maxY: Int, maxZ: Int): Iterable<class_2338> = Iterable {
            iterator {
                for (z in minZ..maxZ) for (y in minY..maxY) for (x in minX..maxX) yield(class_2338(x, y, z))
            }
        }

        /** The block holding the given point (ofFloored). */
        @JvmStatic
        fun method_49637(x: Double, y: Double, z: Double): class_2338 =
            class_2338(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
    }
}
