// Stand-in for Cobblemon's PokemonMoveControl: where the Pokemon entity's AI wants to move next.
package com.cobblemon.mod.common.entity.pokemon.ai

import net.minecraft.class_243

class PokemonMoveControl {
    var wantedPosition: class_243? = null

    fun stop() {
        wantedPosition = null
    }
}
