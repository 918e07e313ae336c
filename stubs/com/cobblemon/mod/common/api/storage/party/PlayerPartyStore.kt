// Stand-in for Cobblemon's PlayerPartyStore: a player's six party slots; iterating gives the Pokemon present.
package com.cobblemon.mod.common.api.storage.party

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import net.minecraft.class_3222

class PlayerPartyStore(val playerUuid: UUID) : Iterable<Pokemon> {
    private val slots = arrayOfNulls<Pokemon>(6)

    /** The live player object, once known. */
    var player: class_3222? = null

    /** Host flags behind isInBattle() and isPartyBusy(). */
    var inBattle: Boolean = false
    var busy: Boolean = false

    operator fun get(slot: Int): Pokemon? = slots.getOrNull(slot)

    /** Host: puts the Pokemon (or nothing) in the slot; the Pokemon leaves any other party. */
    operator fun set(slot: Int, pokemon: Pokemon?) {
        slots[slot]?.party = null
        pokemon?.party?.remove(pokemon)
        slots[slot] = pokemon
        pokemon?.party = this
    }

    fun remove(pokemon: Pokemon) {
        val slot = slots.indexOfFirst { it === pokemon }
        if (slot >= 0) set(slot, null)
    }

    override fun iterator(): Iterator<Pokemon> = slots.filterNotNull().iterator()
}
