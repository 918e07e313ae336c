// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the local player and its movement input.
package net.minecraft

open class class_746(world: class_638) : class_1657(world) {
    /** input. */
    @JvmField var field_3913: class_744 = class_744()

    // ---- Mojang names used by the NeoForge client (LocalPlayer is this class). ----
    val isSpectator: Boolean get() = method_7325()

    fun displayClientMessage(message: class_2561, overlay: Boolean) {
        method_7353(message, overlay)
    }
}
