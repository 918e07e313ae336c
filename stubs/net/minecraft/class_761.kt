// Stand-in for Minecraft's WorldRenderer (intermediary class_761): no rendering, terrain update requests are counted.
package net.minecraft

open class class_761 {
    /** Host: how many terrain updates were scheduled. */
    var terrainUpdatesScheduled: Int = 0
        private set

    /** scheduleTerrainUpdate. */
    fun method_3292() {
        terrainUpdatesScheduled++
    }
}
