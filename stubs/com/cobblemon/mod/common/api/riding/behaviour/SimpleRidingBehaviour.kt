// Stand-in base for Cobblemon's single-style riding behaviours (bird, jet, dolphin, horse).
package com.cobblemon.mod.common.api.riding.behaviour

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.class_2960

/** Active while the vehicle can move in the behaviour's style (walk, swim or walk on water, fly). */
abstract class SimpleRidingBehaviour(
    override val key: class_2960,
    private val style: RidingStyle,
    private val rolls: Boolean,
    private val pose: PoseType,
) : RidingBehaviour<RidingBehaviourSettings, RidingBehaviourState> {
    override fun getRidingStyle(settings: RidingBehaviourSettings, state: RidingBehaviourState) = style

    override fun isActive(settings: RidingBehaviourSettings, state: RidingBehaviourState, vehicle: PokemonEntity) = when (style) {
        RidingStyle.LAND -> vehicle.canWalk()
        RidingStyle.LIQUID -> vehicle.canSwimInWater() || vehicle.canWalkOnWater()
        RidingStyle.AIR -> vehicle.canFly()
    }

    override fun shouldRoll(settings: RidingBehaviourSettings, state: RidingBehaviourState, vehicle: PokemonEntity) = rolls

    override fun pose(settings: RidingBehaviourSettings, state: RidingBehaviourState, vehicle: PokemonEntity) = pose

    override fun createDefaultState(settings: RidingBehaviourSettings) = RidingBehaviourState()
}
