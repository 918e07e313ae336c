/*
 * Decides which riding style, land, liquid or air, fits the player's current surroundings, or
 * rejects the request. classify checks the player first, then any current vehicle, which must be a
 * Pokemon that matches the player's party. A vehicle already riding in AIR or LIQUID style keeps
 * that style. A vehicle in LAND style is judged again: LIQUID if either of its liquid checks
 * holds, otherwise LAND or AIR depending on whether there is support below it. With no vehicle, or
 * with a vehicle that has no riding style, the player's own position is judged the same way, using
 * hasSupportWithinDistance to probe under the entity.
 */
package com.solromex.cobblemonriderscall.validation

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.network.RidersCallResult
import net.minecraft.class_1297
import net.minecraft.class_238
import net.minecraft.class_3222
import net.minecraft.class_3486

object EnvironmentClassifier {

    private const val PROBE_INSET = 0.0001
    /**
     * Tolerance that lets a support top lying exactly at the feet, or exactly at the scan limit,
     * still count despite floating-point error.
     */
    private const val SUPPORT_EPSILON = 1.0E-7

    fun classify(
        player: class_3222,
        airSupportScanDistance: Double,
    ): EnvironmentClassification {
        // The order of the checks sets which reason is reported when several apply: player
        // availability first, then lava, then the vehicle.
        if (!player.method_5805() || player.method_7325() || player.method_14208()) {
            return EnvironmentClassification.Rejected(RidersCallResult.PLAYER_UNAVAILABLE)
        }

        if (player.method_5771() || player.method_5777(class_3486.field_15518)) {
            return EnvironmentClassification.Rejected(RidersCallResult.LAVA_UNSUPPORTED)
        }

        val currentVehicle = player.method_5854()
        // Only Pokemon vehicles are accepted. With no vehicle, classification falls through to the
        // player's own position.
        if (currentVehicle != null && currentVehicle !is PokemonEntity) {
            return EnvironmentClassification.Rejected(RidersCallResult.UNSUPPORTED_VEHICLE)
        }

        if (currentVehicle is PokemonEntity) {
            // Null when no party member has the ridden Pokemon's uuid, and then the identity
            // checks below fail.
            val vehiclePokemon =
                player.party().find { partyPokemon ->
                    partyPokemon.uuid == currentVehicle.pokemon.uuid
                }
            // The identity checks use ===, so the party entry must be the very object the vehicle
            // holds, and its entity must be this vehicle. A different object with the same uuid
            // fails, as does a vehicle owned by someone else or one in another level.
            val vehicleMatchesParty =
                currentVehicle.method_6139() == player.method_5667() &&
                    vehiclePokemon === currentVehicle.pokemon &&
                    vehiclePokemon?.entity === currentVehicle &&
                    currentVehicle.method_37908() === player.method_37908() &&
                    currentVehicle.method_5805() &&
                    !currentVehicle.method_31481()
            if (!vehicleMatchesParty) {
                return EnvironmentClassification.Rejected(RidersCallResult.UNSUPPORTED_VEHICLE)
            }

            if (currentVehicle.method_5771() || currentVehicle.method_5777(class_3486.field_15518)) {
                return EnvironmentClassification.Rejected(RidersCallResult.LAVA_UNSUPPORTED)
            }

            // If the controller, context or style is null, the null branch does nothing, and the
            // player's own position decides below.
            when (currentVehicle.ridingController?.context?.style) {
                RidingStyle.AIR -> return EnvironmentClassification.Allowed(RidingStyle.AIR)
                RidingStyle.LIQUID -> return EnvironmentClassification.Allowed(RidingStyle.LIQUID)
                // Example: a LAND-style mount standing over a ten-block drop, with a scan distance
                // of 3, finds no support and is classified AIR.
                RidingStyle.LAND -> {
                    if (
                        currentVehicle.method_5799() ||
                        currentVehicle.method_5869()
                    ) {
                        return EnvironmentClassification.Allowed(RidingStyle.LIQUID)
                    }
                    return if (hasSupportWithinDistance(currentVehicle, airSupportScanDistance)) {
                        EnvironmentClassification.Allowed(RidingStyle.LAND)
                    } else {
                        EnvironmentClassification.Allowed(RidingStyle.AIR)
                    }
                }
                null -> Unit
            }
        }

        // Uses the same order as the LAND vehicle branch: liquid first, then ground support.
        if (player.method_5799() || player.method_5869()) {
            return EnvironmentClassification.Allowed(RidingStyle.LIQUID)
        }

        return if (hasSupportWithinDistance(player, airSupportScanDistance)) {
            EnvironmentClassification.Allowed(RidingStyle.LAND)
        } else {
            EnvironmentClassification.Allowed(RidingStyle.AIR)
        }
    }

    private fun hasSupportWithinDistance(
        entity: class_1297,
        distance: Double,
    ): Boolean {
        // A NaN, infinite, zero or negative distance means no support, so the caller classifies
        // the entity as AIR.
        if (!distance.isFinite() || distance <= 0.0) return false

        val bounds = entity.method_5829()
        // Thin box below the entity's feet, inset so neighbouring walls are not counted.
        val probe =
            class_238(
                bounds.field_1323 + PROBE_INSET,
                bounds.field_1322 - distance,
                bounds.field_1321 + PROBE_INSET,
                bounds.field_1320 - PROBE_INSET,
                bounds.field_1322,
                bounds.field_1324 - PROBE_INSET,
            )
        // Example: feet at y=64 and distance 2 give a probe from 62 to 64. A shape with its top at
        // 63, 64 or 62 counts. A top above 64 plus epsilon, such as a block rising past the feet,
        // does not.
        return entity.method_37908().method_20812(entity, probe).any { shape ->
            if (shape.method_1110()) return@any false

            val supportTop = shape.method_1107().field_1325
            supportTop <= bounds.field_1322 + SUPPORT_EPSILON &&
                supportTop >= bounds.field_1322 - distance - SUPPORT_EPSILON
        }
    }
}
