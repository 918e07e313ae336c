// Stand-in for Cobblemon's RidingBehaviour: how a ridden Pokemon moves in one riding style.
package com.cobblemon.mod.common.api.riding.behaviour

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.class_2960

interface RidingBehaviour<Settings : RidingBehaviourSettings, State : RidingBehaviourState> {
    val key: class_2960

    fun getRidingStyle(settings: Settings, state: State): RidingStyle

    /** Whether the vehicle can currently move in this behaviour. */
    fun isActive(settings: Settings, state: State, vehicle: PokemonEntity): Boolean

    /** Whether the vehicle rolls freely in 3D (uses its orientation controller). */
    fun shouldRoll(settings: Settings, state: State, vehicle: PokemonEntity): Boolean

    fun pose(settings: Settings, state: State, vehicle: PokemonEntity): PoseType

    fun createDefaultState(settings: Settings): State
}
