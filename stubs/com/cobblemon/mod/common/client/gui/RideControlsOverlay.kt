// Stand-in for Cobblemon's RideControlsOverlay: shows the riding controls for a while after mounting, then fades them.
package com.cobblemon.mod.common.client.gui

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_9779

/**
 * The host calls [renderControls] every frame while the local player rides a Pokemon. A newly ridden vehicle starts
 * the overlay: [CONTROLS_DURATION_FRAMES] frames shown, then [CONTROLS_FADE_FRAMES] frames fading.
 */
open class RideControlsOverlay {
    private var controlsDurationFrames: Float = 0f
    private var controlsFadeFrames: Float = 0f
    private var shownFor: PokemonEntity? = null
    private val textRenderer = class_327()

    fun renderControls(client: class_310, graphics: class_332, tickCounter: class_9779, vehicle: PokemonEntity) {
        if (shownFor !== vehicle) {
            shownFor = vehicle
            controlsDurationFrames = CONTROLS_DURATION_FRAMES
            controlsFadeFrames = CONTROLS_FADE_FRAMES
        }
        if (controlsFadeFrames <= 0f) return
        if (controlsDurationFrames > 0f) {
            controlsDurationFrames = (controlsDurationFrames - tickCounter.tickDelta).coerceAtLeast(0f)
        } else {
            controlsFadeFrames = (controlsFadeFrames - tickCounter.tickDelta).coerceAtLeast(0f)
        }
        graphics.method_27534(textRenderer, class_2561.method_43470(CONTROLS_TEXT), client.windowWidth / 2, client.windowHeight - 60, -1)
    }

    companion object {
        const val CONTROLS_DURATION_FRAMES: Float = 100f
        const val CONTROLS_FADE_FRAMES: Float = 20f
        const val CONTROLS_TEXT: String = "[Ride controls]"
    }
}
