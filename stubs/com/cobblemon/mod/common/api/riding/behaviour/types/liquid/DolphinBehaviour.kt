// Stand-in for Cobblemon's DolphinBehaviour: free 3D swimming, keeping its last world velocity.
package com.cobblemon.mod.common.api.riding.behaviour.types.liquid

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourSettings
import com.cobblemon.mod.common.api.riding.behaviour.SimpleRidingBehaviour
import com.cobblemon.mod.common.entity.PoseType
import net.minecraft.class_2960

class DolphinBehaviour : SimpleRidingBehaviour(KEY, RidingStyle.LIQUID, true, PoseType.SWIM) {
    override fun createDefaultState(settings: RidingBehaviourSettings) = DolphinState()

    companion object {
        @JvmField
        val KEY = class_2960("cobblemon", "liquid/dolphin")
    }
}
