// Stand-in for Cobblemon's JetBehaviour: fast free 3D flight.
package com.cobblemon.mod.common.api.riding.behaviour.types.air

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.api.riding.behaviour.SimpleRidingBehaviour
import com.cobblemon.mod.common.entity.PoseType
import net.minecraft.class_2960

class JetBehaviour : SimpleRidingBehaviour(KEY, RidingStyle.AIR, true, PoseType.FLY) {
    companion object {
        @JvmField
        val KEY = class_2960("cobblemon", "air/jet")
    }
}
