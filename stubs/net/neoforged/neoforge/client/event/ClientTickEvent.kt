// Stand-in for NeoForge's ClientTickEvent (net.neoforged.neoforge.client.event.ClientTickEvent): posted around each client tick.
package net.neoforged.neoforge.client.event

import net.neoforged.bus.api.Event

abstract class ClientTickEvent : Event() {
    /** Posted on NeoForge.EVENT_BUS after each client tick. */
    class Post : ClientTickEvent()
}
