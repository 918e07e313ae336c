// Stand-in for Cobblemon's HorseBehaviour: riding on land, without roll.
package com.cobblemon.mod.common.api.riding.behaviour.types.land

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.api.riding.behaviour.SimpleRidingBehaviour
import com.cobblemon.mod.common.entity.PoseType
import net.minecraft.class_2960

class HorseBehaviour : SimpleRidingBehaviour(KEY, RidingStyle.LAND, false, PoseType.WALK) {
    companion object {
        @JvmField
        val KEY = class_2960("cobblemon", "land/horse")
    }
}
