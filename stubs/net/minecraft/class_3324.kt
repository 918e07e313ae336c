// Stand-in for Minecraft's PlayerManager (intermediary class_3324): the server's players, found in its levels.
package net.minecraft

import java.util.UUID
import net.minecraft.server.MinecraftServer

class class_3324(private val server: MinecraftServer) {
    /** Every player in the server's levels that is not removed. */
    fun method_14571(): List<class_3222> =
        server.method_3738().flatMap { it.method_18456() }.filter { !it.method_31481() }

    fun method_14602(uuid: UUID): class_3222? = method_14571().firstOrNull { it.method_5667() == uuid }
}
