package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import java.util.UUID
import net.minecraft.class_5498

class CinematicCameraController {

    // States of the camera state machine; each mounted state is tied to one Pokemon and its vehicle entity.
    private sealed interface State {
        data object Idle : State

        /**
         * Kept at the target distance; restoreCameraType is the camera type to return to when
         * leaving this state.
         */
        data class Holding(
            val pokemonUuid: UUID,
            val vehicleUuid: UUID,
            val restoreCameraType: class_5498,
            val targetDistance: DistanceOrigin.Target,
            val free3d: Boolean,
        ) : State {
            /**
             * Both the vehicle entity UUID and the Pokemon UUID must match, so a different Pokemon
             * in the same entity or the same Pokemon in a new entity does not count as the held
             * ride.
             */
            fun matches(vehicle: PokemonEntity?): Boolean =
                vehicle != null && vehicle.method_5667() == vehicleUuid && vehicle.pokemon.uuid == pokemonUuid
        }

        /**
         * Carries the starting distance and a tick counter so the camera can move from
         * startDistance toward targetDistance over elapsed ticks.
         */
        data class Retargeting(
            val pokemonUuid: UUID,
            val vehicleUuid: UUID,
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val targetDistance: DistanceOrigin.Target,
            val free3d: Boolean,
            val elapsedTicks: Int,
        ) : State {
            fun matches(vehicle: PokemonEntity?): Boolean =
                vehicle != null && vehicle.method_5667() == vehicleUuid && vehicle.pokemon.uuid == pokemonUuid
        }

        // Keeps the camera in place for a while after the ridden Pokemon's entity was lost.
        data class AwaitingReplacement(
            val restoreCameraType: class_5498,
            val heldDistance: DistanceOrigin,
            val heldTargetDistance: DistanceOrigin.Target,
            val heldAnchor: AnchorFrame?,
            val lostPokemonUuid: UUID,
            val lostVehicleUuid: UUID,
            val free3d: Boolean,
            val remainingTicks: Int,
        ) : State {
            /**
             * Compares against the lost ride's UUIDs; a fresh entity for the same Pokemon gets a
             * different entity UUID and fails this check.
             */
            fun matchesLostVehicle(vehicle: PokemonEntity?): Boolean =
                vehicle != null && vehicle.method_5667() == lostVehicleUuid && vehicle.pokemon.uuid == lostPokemonUuid
        }
    }
}
