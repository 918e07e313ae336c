// Stand-in for Cobblemon's PokemonMoveControl: stops the Pokemon entity's AI movement.
package com.cobblemon.mod.common.entity.pokemon.ai

class PokemonMoveControl {
    /**
     * Does nothing in this stub; Cobblemon's stop halts the current move.
     */
    fun stop() {}
}
