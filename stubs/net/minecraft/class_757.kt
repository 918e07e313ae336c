// Stand-in for Minecraft's GameRenderer (intermediary class_757): owns the camera; no rendering.
package net.minecraft

open class class_757 {
    private val camera = class_4184()

    /** getCamera. */
    fun method_19418(): class_4184 = camera

    /** onCameraEntitySet: the game swaps entity-specific view effects here (null means none). */
    fun method_3167(entity: class_1297?) {}
}
