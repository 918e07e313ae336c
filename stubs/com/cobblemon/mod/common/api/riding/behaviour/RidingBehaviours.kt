// Stand-in for Cobblemon's riding behaviour registry: behaviours by key.
package com.cobblemon.mod.common.api.riding.behaviour

import com.cobblemon.mod.common.api.riding.behaviour.types.air.BirdBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.types.air.JetBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.types.composite.CompositeBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.types.land.HorseBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.types.liquid.DolphinBehaviour
import net.minecraft.class_2960

object RidingBehaviours {
    private val behaviours: Map<class_2960, RidingBehaviour<*, *>> =
        listOf(HorseBehaviour(), DolphinBehaviour(), BirdBehaviour(), JetBehaviour(), CompositeBehaviour()).associateBy { it.key }

    @Suppress("UNCHECKED_CAST")
    fun get(key: class_2960): RidingBehaviour<RidingBehaviourSettings, RidingBehaviourState>? =
        behaviours[key] as RidingBehaviour<RidingBehaviourSettings, RidingBehaviourState>?
}
