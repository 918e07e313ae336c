// Stand-in for Cobblemon's FormData: a form's name, aspects, size, hitbox, movement abilities and riding data.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.pokemon.riding.RidingProperties
import net.minecraft.class_4048

class FormData(
    val name: String = "Normal",
    val aspects: List<String> = emptyList(),
    val baseScale: Float = 1.0F,
    val hitbox: class_4048 = class_4048.method_18385(1.0F, 1.0F),
    val behaviour: FormPokemonBehaviour = FormPokemonBehaviour(),
    val riding: RidingProperties = RidingProperties.NONE,
) {
    companion object {
        /** Host helper: a form rideable in these styles, able to walk, swim or fly to match. */
        @JvmStatic
        fun rideable(vararg styles: RidingStyle): FormData = FormData(
            behaviour = FormPokemonBehaviour(
                MoveBehaviour(
                    walk = WalkBehaviour(canWalk = RidingStyle.LAND in styles),
                    swim = SwimBehaviour(canSwimInWater = RidingStyle.LIQUID in styles),
                    fly = FlyBehaviour(canFly = RidingStyle.AIR in styles),
                )
            ),
            riding = RidingProperties.forStyles(*styles),
        )
    }
}

class FormPokemonBehaviour(val moving: MoveBehaviour = MoveBehaviour())

class MoveBehaviour(
    val walk: WalkBehaviour = WalkBehaviour(),
    val swim: SwimBehaviour = SwimBehaviour(),
    val fly: FlyBehaviour = FlyBehaviour(),
)

class WalkBehaviour(val canWalk: Boolean = true)

class SwimBehaviour(val canSwimInWater: Boolean = false, val canWalkOnWater: Boolean = false)

class FlyBehaviour(val canFly: Boolean = false)
