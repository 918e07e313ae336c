// Stand-in for Cobblemon's PokemonBehaviourFlag: boolean behaviour flags kept on a Pokemon entity.
package com.cobblemon.mod.common.entity.pokemon

enum class PokemonBehaviourFlag {
    FLYING,
}
