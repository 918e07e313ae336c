// Stand-in for Minecraft's Input (intermediary class_744): the local player's movement input.
package net.minecraft

open class class_744 {
    /** jumping. */
    @JvmField var field_3904: Boolean = false
}
