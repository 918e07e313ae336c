// Stand-in for Cobblemon's PokemonSideDelegate: the server- or client-side helper a Pokemon entity carries.
package com.cobblemon.mod.common.entity.pokemon

/** The client's PokemonClientDelegate implements it. */
interface PokemonSideDelegate
