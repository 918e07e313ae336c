// Stand-in for NeoForge's RegisterKeyMappingsEvent (net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent): mod bus, once.
package net.neoforged.neoforge.client.event

import net.minecraft.client.KeyMapping
import net.neoforged.bus.api.Event

/** Posted once on the mod bus; each registered key joins [keyMappings], the host's key list (the game's options). */
class RegisterKeyMappingsEvent(private val keyMappings: MutableList<KeyMapping>) : Event() {
    fun register(key: KeyMapping) {
        keyMappings += key
    }
}
