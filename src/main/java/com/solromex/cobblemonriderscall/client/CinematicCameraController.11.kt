package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import java.util.UUID
import net.minecraft.class_1297
import net.minecraft.class_5498

/**
 * Camera state machine for riding a Pokemon: a mount first waits in AwaitingVehicle, then moves to
 * SettlingMount once the vehicle is confirmed.
 */
object CinematicCameraController {

    private sealed interface State {
        data object Idle : State

        /**
         * Holds the camera type to restore and the starting distance and anchor, while
         * remainingTicks bounds how long the wait may last.
         */
        data class AwaitingVehicle(
            val expectedPokemonUuid: UUID,
            val expectedEntityUuid: UUID,
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val startAnchor: AnchorFrame?,
            val remainingTicks: Int,
            val holdingCamera: Boolean,
            val fallbackTargetDistance: DistanceOrigin.Target,
            val mountHandlerObserved: Boolean,
            val passengerAddedObserved: Boolean,
            val nativeMountSynchronized: Boolean,
            val free3d: Boolean,
        ) : State {
            /**
             * A null vehicle never matches.
             */
            fun matches(vehicle: PokemonEntity?): Boolean {
                val currentVehicle = vehicle ?: return false
                // Both UUIDs must match, the entity's and its Pokemon's, so a different entity
                // carrying the same Pokemon, or a reused entity, is rejected.
                return currentVehicle.method_5667() == expectedEntityUuid &&
                    currentVehicle.pokemon.uuid == expectedPokemonUuid
            }

            // Ready once every mount signal has arrived and the passenger is seated as the vehicle's first rider.
            fun isReady(vehicle: PokemonEntity?, passenger: class_1297): Boolean =
                mountHandlerObserved &&
                    passengerAddedObserved &&
                    nativeMountSynchronized &&
                    matches(vehicle) &&
                    vehicle?.method_5642() === passenger &&
                    vehicle?.getSeatForPassenger(passenger) != null
        }

        /**
         * Keeps the same restore and start data after the vehicle is confirmed, so the camera can
         * still be returned or eased from where it began.
         */
        data class SettlingMount(
            val pokemonUuid: UUID,
            val vehicleUuid: UUID,
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val startAnchor: AnchorFrame?,
            val remainingTicks: Int,
            val holdingCamera: Boolean,
            val fallbackTargetDistance: DistanceOrigin.Target,
            val free3d: Boolean,
        ) : State {
            fun matches(vehicle: PokemonEntity?): Boolean {
                val currentVehicle = vehicle ?: return false
                return currentVehicle.method_5667() == vehicleUuid &&
                    currentVehicle.pokemon.uuid == pokemonUuid
            }
        }

    }

}
