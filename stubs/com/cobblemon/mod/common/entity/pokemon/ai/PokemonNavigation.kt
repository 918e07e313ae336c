// Stand-in for Cobblemon's PokemonNavigation (a Minecraft EntityNavigation): stops the path the entity follows.
package com.cobblemon.mod.common.entity.pokemon.ai

/**
 * method_6340 does nothing in this stub, unlike Minecraft's, which drops the current path.
 */
class PokemonNavigation {
    /** EntityNavigation.stop(). */
    fun method_6340() {}
}
