package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import java.util.UUID
import net.minecraft.class_5498

internal object CinematicCameraController {

    /**
     * Sealed so every transition is checked exhaustively; the camera is either idle, priming, or
     * entering, never two at once.
     */
    private sealed interface State {
        data object Idle : State

        data class PrimingCamera(
            val pokemonUuid: UUID,
            val vehicleUuid: UUID,
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val targetDistance: DistanceOrigin.Target,
            val startAnchor: AnchorFrame?,
            val remainingTicks: Int,
            val distanceSampled: Boolean,
            val anchorSampled: Boolean,
            val modelDiagonals: List<Float>,
            val lastModelSampleTick: Long?,
            val lastModelSamplingAttemptTick: Long?,
            val samplingTicks: Int,
            val free3d: Boolean,
        ) : State {
            fun matches(vehicle: PokemonEntity?): Boolean {
                if (vehicle == null) return false
                // Both ids must match: the entity id alone could be reused by a different Pokémon
                // after a resend, and the Pokémon id alone could follow it onto a new entity, so
                // either change ends the priming.
                return vehicle.method_5667() == vehicleUuid && vehicle.pokemon.uuid == pokemonUuid
            }
        }

        data class Entering(
            val pokemonUuid: UUID,
            val vehicleUuid: UUID,
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val targetDistance: DistanceOrigin.Target,
            val startAnchor: AnchorFrame?,
            val free3d: Boolean,
            val elapsedTicks: Int,
        ) : State {
            /**
             * A null vehicle never matches, so dismounting drops the entering transition.
             */
            fun matches(vehicle: PokemonEntity?): Boolean {
                if (vehicle == null) return false
                return vehicle.method_5667() == vehicleUuid && vehicle.pokemon.uuid == pokemonUuid
            }
        }

    }
}
