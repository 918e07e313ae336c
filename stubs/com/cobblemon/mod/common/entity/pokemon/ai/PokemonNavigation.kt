// Stand-in for Cobblemon's PokemonNavigation (a Minecraft EntityNavigation): the path target the entity follows.
package com.cobblemon.mod.common.entity.pokemon.ai

import net.minecraft.class_243

class PokemonNavigation {
    var target: class_243? = null

    /** EntityNavigation.stop(). */
    fun method_6340() {
        target = null
    }
}
