/*
 * Returns true only when the owner is a class_3222 and RideCallSessionManager reports the entity
 * as that player's active chase target; any other owner yields false.
 */
package com.solromex.cobblemonriderscall.compat

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.call.RideCallSessionManager
import net.minecraft.class_1297
import net.minecraft.class_3222

object ChaseTeleportGuard {
    @JvmStatic
    fun blocks(entity: PokemonEntity, owner: class_1297): Boolean {
        val player = owner as? class_3222 ?: return false
        return RideCallSessionManager.isActiveChaseTarget(player, entity)
    }
}
