// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a player on the server, with its last input.
package net.minecraft

import net.minecraft.server.MinecraftServer

open class class_3222 @JvmOverloads constructor(
    world: class_3218,
    @JvmField val field_13995: MinecraftServer = world.server,
    playerName: String = "Player",
) : class_1657(world, playerName) {
    /** Set by the host while the player is being teleported. */
    var inTeleportationState: Boolean = false

    fun method_51469(): class_3218 = method_37908() as class_3218

    fun method_14208(): Boolean = inTeleportationState

    /** Stores a passenger's input: strafe and forward (when within -1..1), jumping, sneaking. */
    fun method_14218(sidewaysSpeed: Float, forwardSpeed: Float, jumping: Boolean, sneaking: Boolean) {
        if (sidewaysSpeed >= -1.0f && sidewaysSpeed <= 1.0f) field_6212 = sidewaysSpeed
        if (forwardSpeed >= -1.0f && forwardSpeed <= 1.0f) field_6250 = forwardSpeed
        field_6282 = jumping
        method_5660(sneaking)
    }
}
