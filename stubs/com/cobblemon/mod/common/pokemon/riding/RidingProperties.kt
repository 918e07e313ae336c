// Stand-in for Cobblemon's RidingProperties: a form's seats and its riding behaviour settings per riding style.
package com.cobblemon.mod.common.pokemon.riding

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourSettings
import com.cobblemon.mod.common.api.riding.behaviour.types.air.BirdBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.types.land.HorseBehaviour
import com.cobblemon.mod.common.api.riding.behaviour.types.liquid.DolphinBehaviour
import net.minecraft.class_243

/** Without seats or behaviours a Pokemon is not rideable. */
class RidingProperties(
    val seats: List<SeatProperties> = emptyList(),
    val behaviours: Map<RidingStyle, RidingBehaviourSettings>? = null,
) {
    companion object {
        @JvmField
        val NONE = RidingProperties()

        /** Host helper: one seat on top, and the default behaviour for each style (horse, dolphin, bird). */
        @JvmStatic
        fun forStyles(vararg styles: RidingStyle): RidingProperties = RidingProperties(
            seats = listOf(SeatProperties("seat1", class_243(0.0, 1.0, 0.0))),
            behaviours = styles.associateWith { style ->
                RidingBehaviourSettings(
                    when (style) {
                        RidingStyle.LAND -> HorseBehaviour.KEY
                        RidingStyle.LIQUID -> DolphinBehaviour.KEY
                        RidingStyle.AIR -> BirdBehaviour.KEY
                    }
                )
            },
        )
    }
}

/** A seat's locator name on the model and its offset from the entity's position. */
data class SeatProperties(val locator: String, val offset: class_243)
