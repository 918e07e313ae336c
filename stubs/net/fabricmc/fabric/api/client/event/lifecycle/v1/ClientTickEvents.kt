// Stand-in for Fabric API's ClientTickEvents (net.fabricmc.fabric.api.client.event.lifecycle.v1): the end-of-client-tick event.
package net.fabricmc.fabric.api.client.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_310

/** Host fires it at the end of each client tick: `ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client)`. */
object ClientTickEvents {
    @JvmField
    val END_CLIENT_TICK: Event<EndTick> = Event { listeners ->
        EndTick { client -> listeners.forEach { it.onEndTick(client) } }
    }

    fun interface EndTick {
        fun onEndTick(client: class_310)
    }
}
