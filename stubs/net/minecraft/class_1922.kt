// Stand-in for Minecraft's BlockView (intermediary class_1922): the blocks of a level as the camera reads them.
package net.minecraft

interface class_1922 {
    /** getBlockState: air where nothing was set. */
    fun method_8320(pos: class_2338): class_2680
}
