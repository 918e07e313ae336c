// Stand-in for Minecraft's ServerWorld (intermediary class_3218): a server level; it registers itself with its server.
package net.minecraft

import java.util.UUID
import net.minecraft.server.MinecraftServer

open class class_3218 @JvmOverloads constructor(
    val server: MinecraftServer,
    registryKey: class_5321<class_1937> = class_1937.field_25179,
) : class_1937(registryKey) {
    init {
        server.addLevel(this)
    }

    fun method_14190(uuid: UUID): class_1297? = allEntities().firstOrNull { it.method_5667() == uuid }

    override fun method_18456(): List<class_3222> = allEntities().filterIsInstance<class_3222>()

    /** Returns how many particles were sent (the count). */
    fun method_14199(
        particle: class_2394, x: Double, y: Double, z: Double, count: Int,
        deltaX: Double, deltaY: Double, deltaZ: Double, speed: Double,
    ): Int = count
}
