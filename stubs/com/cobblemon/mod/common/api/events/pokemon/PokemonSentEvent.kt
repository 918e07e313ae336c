// Stand-in for Cobblemon's PokemonSentEvent: a Pokemon sent out into a level at a position.
package com.cobblemon.mod.common.api.events.pokemon

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_243
import net.minecraft.class_3218

sealed interface PokemonSentEvent {
    data class Post(
        val pokemon: Pokemon,
        val level: class_3218,
        val position: class_243,
        val pokemonEntity: PokemonEntity,
    ) : PokemonSentEvent
}
