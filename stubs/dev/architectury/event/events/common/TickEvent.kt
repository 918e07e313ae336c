// Stand-in for Architectury's TickEvent (dev.architectury.event.events.common.TickEvent): the server tick event.
package dev.architectury.event.events.common

import dev.architectury.event.Event
import net.minecraft.server.MinecraftServer

/** Host fires it after each server tick: `TickEvent.SERVER_POST.invoker().tick(server)`. */
object TickEvent {
    @JvmField
    val SERVER_POST: Event<Server> = Event(Server::class.java)

    fun interface Server {
        fun tick(server: MinecraftServer)
    }
}
