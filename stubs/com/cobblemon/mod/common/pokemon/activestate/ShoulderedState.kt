// Stand-in for Cobblemon's ShoulderedState: the Pokemon sits on its owner's shoulder.
package com.cobblemon.mod.common.pokemon.activestate

import com.cobblemon.mod.common.Cobblemon
import java.util.UUID
import net.minecraft.class_3222

class ShoulderedState(val playerUUID: UUID, val pokemonUUID: UUID) : PokemonState() {
    /** True while this player's party holds the Pokemon and the Pokemon is still in this very state. */
    fun isStillShouldered(player: class_3222): Boolean =
        player.method_5667() == playerUUID &&
            Cobblemon.storage.getParty(player).any { it.uuid == pokemonUUID && it.state === this }
}
