// Stand-in for Cobblemon's ClientParty: six party slots, each empty or holding a Pokemon.
package com.cobblemon.mod.common.client.storage

import com.cobblemon.mod.common.pokemon.Pokemon

class ClientParty {
    val slots: MutableList<Pokemon?> = MutableList(6) { null }

    /** The Pokemon in [index], null when the slot is empty or out of range. */
    operator fun get(index: Int): Pokemon? = slots.getOrNull(index)

    /** Host: fills or empties a slot. */
    operator fun set(index: Int, pokemon: Pokemon?) {
        slots[index] = pokemon
    }
}
