// Stand-in for Cobblemon's CobblemonEvents: the event observables the mod emits or the host listens to.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.events.pokemon.PokemonSentEvent
import com.cobblemon.mod.common.api.reactive.SimpleObservable

object CobblemonEvents {
    @JvmField
    val POKEMON_SENT_POST = SimpleObservable<PokemonSentEvent.Post>()
}
