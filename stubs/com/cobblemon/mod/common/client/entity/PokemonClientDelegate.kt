// Stand-in for Cobblemon's PokemonClientDelegate: the client side of a Pokemon entity, with its model locators.
package com.cobblemon.mod.common.client.entity

import com.cobblemon.mod.common.entity.pokemon.PokemonSideDelegate
import net.minecraft.class_243

open class PokemonClientDelegate : PokemonSideDelegate {
    /** Locator name to its world position this frame; a locator appears once the model has been posed. */
    val locatorStates: MutableMap<String, class_243> = HashMap()
}
