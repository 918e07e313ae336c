// Stand-in for Cobblemon's CompositeBehaviour: hands everything to the child behaviour its state has active.
package com.cobblemon.mod.common.api.riding.behaviour.types.composite

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourSettings
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourState
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviours
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.class_2960

class CompositeBehaviour : RidingBehaviour<CompositeSettings, CompositeState> {
    override val key: class_2960 = KEY

    /** Runs the action on the active child (the first child when the active key names none). */
    fun <T> chooseBehaviour(
        settings: CompositeSettings,
        state: CompositeState,
        action: (RidingBehaviour<RidingBehaviourSettings, RidingBehaviourState>, RidingBehaviourSettings, RidingBehaviourState) -> T,
    ): T {
        val child = settings.behaviours.firstOrNull { it.key == state.activeBehaviour.get() } ?: settings.behaviours.first()
        val behaviour = RidingBehaviours.get(child.key) ?: error("No riding behaviour ${child.key}")
        return action(behaviour, child, state.childStates.getValue(child.key))
    }

    override fun getRidingStyle(settings: CompositeSettings, state: CompositeState): RidingStyle =
        chooseBehaviour(settings, state) { behaviour, childSettings, childState -> behaviour.getRidingStyle(childSettings, childState) }

    override fun isActive(settings: CompositeSettings, state: CompositeState, vehicle: PokemonEntity): Boolean =
        chooseBehaviour(settings, state) { behaviour, childSettings, childState -> behaviour.isActive(childSettings, childState, vehicle) }

    override fun shouldRoll(settings: CompositeSettings, state: CompositeState, vehicle: PokemonEntity): Boolean =
        chooseBehaviour(settings, state) { behaviour, childSettings, childState -> behaviour.shouldRoll(childSettings, childState, vehicle) }

    override fun pose(settings: CompositeSettings, state: CompositeState, vehicle: PokemonEntity): PoseType =
        chooseBehaviour(settings, state) { behaviour, childSettings, childState -> behaviour.pose(childSettings, childState, vehicle) }

    override fun createDefaultState(settings: CompositeSettings) = CompositeState(settings)

    companion object {
        @JvmField
        val KEY = class_2960("cobblemon", "composite")
    }
}
