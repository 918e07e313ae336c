// Stand-in for Minecraft's ChunkSectionPos (intermediary class_4076): block to section/chunk coordinates.
package net.minecraft

object class_4076 {
    /** Section (chunk) coordinate of a block coordinate: 16 blocks each. */
    @JvmStatic
    fun method_18675(blockCoord: Int): Int = blockCoord shr 4
}
