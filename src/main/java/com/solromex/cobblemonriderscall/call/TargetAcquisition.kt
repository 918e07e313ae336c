/*
 * Outcome of acquiring a target: either a rejection carrying the result to report, or the Pokémon
 * entity with its provenance.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.network.RidersCallResult

/**
 * Being sealed, a `when` over both cases needs no else branch.
 */
internal sealed interface TargetAcquisition {
    data class Rejected(
        val result: RidersCallResult
    ) : TargetAcquisition

    data class Acquired(
        val entity: PokemonEntity,
        val provenance: TargetProvenance
    ) : TargetAcquisition
}
