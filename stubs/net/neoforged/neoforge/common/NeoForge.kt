// Stand-in for NeoForge's NeoForge (net.neoforged.neoforge.common.NeoForge): the game event bus.
package net.neoforged.neoforge.common

import net.neoforged.bus.api.IEventBus

object NeoForge {
    /** The game bus: tick, camera and other in-game events; the host posts them. */
    @JvmField
    val EVENT_BUS: IEventBus = IEventBus()
}
