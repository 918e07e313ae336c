// Stand-in for Fabric API's KeyBindingHelper (net.fabricmc.fabric.api.client.keybinding.v1): registers mod key bindings.
package net.fabricmc.fabric.api.client.keybinding.v1

import net.minecraft.class_304

object KeyBindingHelper {
    private val registered = mutableListOf<class_304>()

    /** Every binding registered so far, in order (the host's key list). */
    @JvmStatic
    val keyBindings: List<class_304> get() = registered

    @JvmStatic
    fun registerKeyBinding(binding: class_304): class_304 {
        // Duplicates accepted here; Fabric throws.
        registered += binding
        return binding
    }
}
