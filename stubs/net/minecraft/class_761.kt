// Stand-in for Minecraft's WorldRenderer (intermediary class_761): no rendering.
package net.minecraft

open class class_761 {
    /** scheduleTerrainUpdate. */
    fun method_3292() {}
}
