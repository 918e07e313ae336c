// Stand-in for Cobblemon's PokemonState: where a Pokemon is (in storage, sent out, on a shoulder).
package com.cobblemon.mod.common.pokemon.activestate

sealed class PokemonState
