// Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): the server side of a player's connection.
package net.minecraft

open class class_3244(@JvmField var field_14140: class_3222) {
    /** Applies a passenger input packet to the player, as the game does. */
    open fun handlePlayerInput(packet: class_2851) {
        field_14140.method_14218(packet.sideways, packet.forward, packet.jumping, packet.sneaking)
    }
}
