package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.config.CameraDistanceProfiles
import java.util.UUID
import net.minecraft.class_243
import net.minecraft.class_638

object CinematicCameraController {
    /**
     * Either delta may be null to mean no shift in that frame.
     */
    private data class AnchorTransition(
        val worldDelta: class_243? = null,
        val localDelta: class_243? = null,
    )

    // Where a camera distance transition starts from or heads to.
    private sealed interface DistanceOrigin {
        /**
         * Vanilla distance is passed in at resolve time, so Vanilla origins follow its current
         * value while Zero, Target and Fixed ignore it.
         */
        fun resolve(vanillaDistance: Float): Float

        data object Zero : DistanceOrigin {
            override fun resolve(vanillaDistance: Float): Float = 0f
        }

        data object Vanilla : DistanceOrigin {
            override fun resolve(vanillaDistance: Float): Float = vanillaDistance
        }

        data class Target(
            val automaticDistance: Float,
            val distance: Float,
        ) : DistanceOrigin {
            override fun resolve(vanillaDistance: Float): Float = distance

            /**
             * Recomputes distance from the unscaled automatic distance, so repeated multiplier
             * changes never compound on an already scaled value.
             */
            fun withMultiplier(multiplierHundredths: Int): Target =
                copy(
                    automaticDistance = automaticDistance,
                    distance = PokemonModelFraming.applyMultiplier(automaticDistance, multiplierHundredths),
                )
        }

        data class Fixed(
            val distance: Float,
        ) : DistanceOrigin {
            override fun resolve(vanillaDistance: Float): Float = distance
        }
    }

    private data class MountedDistanceProfile(
        val level: class_638,
        val pokemonUuid: UUID,
        val vehicleUuid: UUID,
        val identity: CameraDistanceProfiles.Identity,
        val multiplierHundredths: Int,
        val startDistance: DistanceOrigin,
        val targetDistance: DistanceOrigin.Target,
        val elapsedTicks: Int,
        val modelDiagonals: kotlin.collections.List<Float> = emptyList(),
        val lastModelSampleTick: Long? = null,
        val lastSamplingAttemptTick: Long? = null,
        val samplingAttempts: Int = 0,
        val samplingComplete: Boolean = false,
    ) {
        /**
         * Also requires the same distance identity, so a changed identity invalidates the profile
         * even when the vehicle still matches.
         */
        fun matches(currentLevel: class_638, vehicle: PokemonEntity, currentIdentity: CameraDistanceProfiles.Identity): Boolean =
            matchesVehicle(currentLevel, vehicle) && identity == currentIdentity

        /**
         * A profile belongs to one client level instance (compared by identity, not equality) and
         * one vehicle entity carrying one Pokémon; a new level, entity or Pokémon means the
         * profile is stale.
         */
        fun matchesVehicle(currentLevel: class_638, vehicle: PokemonEntity): Boolean =
            level === currentLevel &&
                vehicle.method_5667() == vehicleUuid &&
                vehicle.pokemon.uuid == pokemonUuid
    }
}
