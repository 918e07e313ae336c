/*
 * Returns true when the Pokémon has at least one unoccupied seat and the passenger does not
 * already occupy one.
 */
package com.solromex.cobblemonriderscall.compat

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.class_1297

internal fun PokemonEntity.hasAvailableSeatFor(passenger: class_1297): Boolean =
    seats.any { it !in occupiedSeats } && passenger !in occupiedSeats.values
