// Stand-in for Architectury's LifecycleEvent (dev.architectury.event.events.common.LifecycleEvent): server start/stop events.
package dev.architectury.event.events.common

import dev.architectury.event.Event
import net.minecraft.server.MinecraftServer

/** Host fires e.g. `LifecycleEvent.SERVER_BEFORE_START.invoker().stateChanged(server)`. */
object LifecycleEvent {
    /**
     * Architectury also has SERVER_STARTING and SERVER_STARTED; only these three exist here.
     */
    @JvmField
    val SERVER_BEFORE_START: Event<ServerState> = Event(ServerState::class.java)

    @JvmField
    val SERVER_STOPPING: Event<ServerState> = Event(ServerState::class.java)

    @JvmField
    val SERVER_STOPPED: Event<ServerState> = Event(ServerState::class.java)

    fun interface ServerState {
        fun stateChanged(server: MinecraftServer)
    }
}
