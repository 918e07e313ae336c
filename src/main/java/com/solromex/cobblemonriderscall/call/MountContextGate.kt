/*
 * Decides whether a Pokémon entity's riding controller is ready to be mounted in the expected
 * style.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

internal object MountContextGate {
    fun check(entity: PokemonEntity, expectedStyle: RidingStyle): MountContextReadiness {
        // A missing controller or context, or a context in another style, gives Waiting rather
        // than Rejected.
        val controller = entity.ridingController ?: return MountContextReadiness.Waiting
        val context = controller.context ?: return MountContextReadiness.Waiting
        if (context.style != expectedStyle) return MountContextReadiness.Waiting

        val behaviour = controller.behaviour ?: return MountContextReadiness.Rejected
        // Ready only when the behaviour reports itself active for the context's settings and
        // state; a missing or inactive behaviour gives Rejected.
        return if (behaviour.isActive(context.settings, context.state, entity)) {
            MountContextReadiness.Ready
        } else {
            MountContextReadiness.Rejected
        }
    }
}
