// Stand-in for Minecraft's Input (intermediary class_744): the local player's movement input.
package net.minecraft

open class class_744 {
    /** movementSideways: -1..1, positive to the left. */
    @JvmField var field_3907: Float = 0f
    /** movementForward: -1..1, positive forward. */
    @JvmField var field_3905: Float = 0f
    /** jumping. */
    @JvmField var field_3904: Boolean = false
}
