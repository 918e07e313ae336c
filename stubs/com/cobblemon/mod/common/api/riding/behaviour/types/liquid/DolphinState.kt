// Stand-in for Cobblemon's DolphinState: the dolphin behaviour's state with its last world velocity.
package com.cobblemon.mod.common.api.riding.behaviour.types.liquid

import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourState
import com.cobblemon.mod.common.api.riding.behaviour.SidedRidingState
import net.minecraft.class_243

class DolphinState : RidingBehaviourState() {
    val lastVelocity = SidedRidingState(class_243.field_1353)
}
