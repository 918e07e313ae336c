// Stand-in for Cobblemon's RidingBehaviourState: the per-ride values of a behaviour (local ride velocity, stamina).
package com.cobblemon.mod.common.api.riding.behaviour

import net.minecraft.class_243

open class RidingBehaviourState {
    val rideVelocity = SidedRidingState(class_243.field_1353)
    val stamina = SidedRidingState(1.0F)
}
