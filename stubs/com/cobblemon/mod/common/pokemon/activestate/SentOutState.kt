// Stand-in for Cobblemon's SentOutState: the Pokemon is out in a level as this entity.
package com.cobblemon.mod.common.pokemon.activestate

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

class SentOutState(entity: PokemonEntity) : PokemonState() {
    val entity: PokemonEntity? = entity
}
