// Stand-in for Cobblemon's InactivePokemonState: the Pokemon is in storage, with no entity.
package com.cobblemon.mod.common.pokemon.activestate

class InactivePokemonState : PokemonState()
