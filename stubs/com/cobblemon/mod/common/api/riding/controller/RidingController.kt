// Stand-in for Cobblemon's riding controller of a Pokemon entity: the active riding context and its behaviour.
package com.cobblemon.mod.common.api.riding.controller

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourSettings
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourState
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviours
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.class_2960

class RidingController(private val entity: PokemonEntity) {
    var context: RidingContext? = null
        private set

    val behaviour: RidingBehaviour<RidingBehaviourSettings, RidingBehaviourState>?
        get() = context?.let { RidingBehaviours.get(it.settings.key) }

    /**
     * Starts a fresh context for the Pokemon's behaviour settings with this key, in the style those
     * settings are listed under; a key the Pokemon has no settings for leaves the context as it is.
     */
    fun changeBehaviour(key: class_2960) {
        val (style, settings) = entity.pokemon.riding.behaviours?.entries?.firstOrNull { it.value.key == key } ?: return
        val behaviour = RidingBehaviours.get(key) ?: return
        context = RidingContext(style, settings, behaviour.createDefaultState(settings))
    }
}

class RidingContext(val style: RidingStyle, val settings: RidingBehaviourSettings, val state: RidingBehaviourState)
