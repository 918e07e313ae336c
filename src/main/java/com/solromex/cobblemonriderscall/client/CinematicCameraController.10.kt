package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import java.util.UUID
import net.minecraft.class_5498

object CinematicCameraController {
    private sealed interface State {
        data object Idle : State
    }

    private data class PausedFree3dTransition(
        val pokemonUuid: UUID,
        val vehicleUuid: UUID,
        val startDistance: DistanceOrigin,
        val startAnchor: AnchorFrame?,
        val missingTicks: Int,
    ) {
        /**
         * Only the Pokémon and vehicle UUIDs are compared. Distance, anchor and missingTicks are
         * ignored, so a paused transition resumes however long it was missing.
         */
        fun matches(current: State.Entering): Boolean =
            pokemonUuid == current.pokemonUuid &&
                vehicleUuid == current.vehicleUuid
    }

    /**
     * Every optional field defaults to null or false. A request built only from the required
     * fields therefore has no profile and no source vehicle.
     */
    private data class PendingRequest(
        val expectedPokemonUuid: UUID,
        val restoreCameraType: class_5498,
        val visualCameraType: class_5498,
        val startAnchor: AnchorFrame?,
        val requestStartDistance: DistanceOrigin,
        val profileStartDistance: DistanceOrigin? = null,
        val sourcePokemonUuid: UUID? = null,
        val sourceVehicleUuid: UUID? = null,
        val sourceReferenceKey: AnchorReferenceKey? = null,
        val mountHandlerEntityUuid: UUID? = null,
        val passengerAddedEntityUuid: UUID? = null,
        val nativeSynchronizedEntityUuid: UUID? = null,
        val nativeFree3d: Boolean = false,
    ) {
        /**
         * Both the vehicle entity UUID and its Pokémon UUID must match, so a different entity
         * carrying the same Pokémon does not count. A request with no profile start distance never
         * holds one.
         */
        fun holdsProfileFrom(vehicle: PokemonEntity): Boolean =
            profileStartDistance != null &&
                sourceVehicleUuid == vehicle.method_5667() &&
                sourcePokemonUuid == vehicle.pokemon.uuid

        /** True when a profile came from a source vehicle, or when there is no source vehicle and the visual camera is not first person. */
        fun canHoldCameraHandoff(): Boolean =
            profileStartDistance != null && sourceVehicleUuid != null ||
                    (sourceVehicleUuid == null &&
                            visualCameraType != class_5498.field_26666)

        /** The anchor may be refreshed only while the handoff can be held and the source reference key matches. */
        fun canRefreshAnchorFrom(referenceKey: AnchorReferenceKey): Boolean =
            canHoldCameraHandoff() &&
                sourceReferenceKey?.matches(referenceKey) == true
    }
}
