// Stand-in for Cobblemon's CompositeState: which child behaviour is active, and each child's own state.
package com.cobblemon.mod.common.api.riding.behaviour.types.composite

import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourState
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviours
import com.cobblemon.mod.common.api.riding.behaviour.SidedRidingState
import net.minecraft.class_2960

class CompositeState(settings: CompositeSettings) : RidingBehaviourState() {
    val activeBehaviour = SidedRidingState(settings.behaviours.first().key)

    val childStates: Map<class_2960, RidingBehaviourState> = settings.behaviours.associate { child ->
        child.key to (RidingBehaviours.get(child.key)?.createDefaultState(child) ?: RidingBehaviourState())
    }
}
