/*
 * Decides whether a player may ride one of their party Pokemon in the expected style, and returns
 * the first rejection it meets. Checks run in a fixed order: ownership, battle, fainted or
 * tethered, then the loaded entity, party busy, scale, riding data, style support, and finally the
 * active riding behaviour. Entity checks run only when the Pokemon has a loaded entity. The depth
 * in Allowed records whether the entity was absent, checked read-only, or had its active behaviour
 * confirmed.
 */
package com.solromex.cobblemonriderscall.validation

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.PlatformType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.activestate.SentOutState
import com.cobblemon.mod.common.util.isInBattle
import com.cobblemon.mod.common.util.isPartyBusy
import com.solromex.cobblemonriderscall.compat.hasAvailableSeatFor
import com.solromex.cobblemonriderscall.network.RidersCallResult
import net.minecraft.class_3222

/**
 * Read-only eligibility checks deciding whether a player may ride one of their Pokemon
 * in the expected riding style.
 */
object RideEligibilityValidator {

    fun validate(
        player: class_3222,
        pokemon: Pokemon,
        expectedStyle: RidingStyle,
    ): EligibilityResult {
        // Ownership is checked first, so a Pokemon owned by someone else gets NOT_OWNED before any
        // other reason.
        if (pokemon.getOwnerUUID() != player.method_5667()) {
            return EligibilityResult.Rejected(RidersCallResult.NOT_OWNED)
        }

        if (player.isInBattle()) {
            return EligibilityResult.Rejected(RidersCallResult.PLAYER_IN_BATTLE)
        }

        // A non-null tetheringId is treated as busy, the same as fainting.
        if (pokemon.isFainted() || pokemon.tetheringId != null) {
            return EligibilityResult.Rejected(RidersCallResult.FAINTED_OR_BUSY)
        }

        val loadedEntity = pokemon.entity
        // A sent-out Pokemon must have a loaded entity. A Pokemon that is not sent out may have
        // none, and then the entity checks are deferred.
        if (pokemon.state is SentOutState && loadedEntity == null) {
            return EligibilityResult.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        }

        // validateExistingEntity returns null when every entity check passes.
        if (loadedEntity != null) {
            validateExistingEntity(player, pokemon, loadedEntity)?.let { rejection ->
                return EligibilityResult.Rejected(rejection)
            }
        }

        if (player.isPartyBusy()) {
            return EligibilityResult.Rejected(RidersCallResult.PARTY_BUSY)
        }

        val minimumScale = Cobblemon.config.minimumRidingScale
        // Rejecting non-finite values matters: NaN compares false, so without these checks a NaN
        // scale or minimum would pass the less-than test. Example: a minimum of 1.0 and a scale of
        // 0.8 give NOT_RIDEABLE.
        if (!pokemon.effectiveScale.isFinite() ||
            !minimumScale.isFinite() ||
            pokemon.effectiveScale < minimumScale
        ) {
            return EligibilityResult.Rejected(RidersCallResult.NOT_RIDEABLE)
        }

        val seats = pokemon.riding.seats
        val behaviours = pokemon.riding.behaviours
        // behaviours may be null, which is treated the same as an empty map.
        if (seats.isEmpty() || behaviours.isNullOrEmpty()) {
            return EligibilityResult.Rejected(RidersCallResult.NOT_RIDEABLE)
        }

        // A Pokemon with no behaviour for the style gets that style's wrong-environment result,
        // for example AIR gives WRONG_ENVIRONMENT_AIR.
        if (!behaviours.containsKey(expectedStyle)) {
            return EligibilityResult.Rejected(wrongEnvironmentResult(expectedStyle))
        }

        if (!supportsMovement(pokemon, loadedEntity, expectedStyle)) {
            return EligibilityResult.Rejected(wrongEnvironmentResult(expectedStyle))
        }

        val activeBehaviourAllowed =
            if (loadedEntity != null) {
                // Null when the entity has no active riding context in the expected style.
                checkActiveBehaviour(loadedEntity, expectedStyle)
            } else {
                null
            }
        // Only an explicit false rejects. A null result still allows the ride, just with a
        // shallower check depth.
        if (activeBehaviourAllowed == false)
            return EligibilityResult.Rejected(RidersCallResult.NOT_RIDEABLE)

        // A loaded entity whose behaviour check gave null is recorded as READ_ONLY_CHECKED, not
        // ACTIVE_BEHAVIOUR_CHECKED.
        return EligibilityResult.Allowed(
            when {
                loadedEntity == null -> EntityCheckDepth.ENTITY_CHECK_DEFERRED
                activeBehaviourAllowed == true ->
                    EntityCheckDepth.EXISTING_ENTITY_ACTIVE_BEHAVIOUR_CHECKED
                else -> EntityCheckDepth.EXISTING_ENTITY_READ_ONLY_CHECKED
            },
        )
    }

    /**
     * Returns the first rejection found on the loaded entity, or null if it passes every check.
     */
    private fun validateExistingEntity(
        player: class_3222,
        pokemon: Pokemon,
        entity: PokemonEntity,
    ): RidersCallResult? {
        // Read-only identity, dimension and liveness checks on the loaded entity.
        if (entity.pokemon.uuid != pokemon.uuid || entity.method_37908() !== player.method_37908() ||
            !entity.method_5805() || entity.method_31481()
        ) {
            return RidersCallResult.ENTITY_UNAVAILABLE
        }

        if (entity.method_6139() != player.method_5667()) {
            return RidersCallResult.NOT_OWNED
        }

        val currentVehicle = player.method_5854()
        // This is checked before the busy checks, so a player already riding this Pokemon gets
        // ALREADY_RIDING_SELECTED rather than a busy reason.
        if (currentVehicle === entity) {
            return RidersCallResult.ALREADY_RIDING_SELECTED
        }

        // A beamMode other than 0, or a phasingTargetId other than -1, counts as busy.
        if (entity.isEvolving ||
            entity.isBattling ||
            entity.isBusy ||
            entity.beamMode != 0 ||
            entity.phasingTargetId != -1
        ) {
            return RidersCallResult.FAINTED_OR_BUSY
        }

        if (entity.platform != PlatformType.NONE || entity.tethering != null) {
            return RidersCallResult.FAINTED_OR_BUSY
        }

        // The entity needs a free seat for this player, and method_5642 must return either null or
        // this player.
        if (!entity.hasAvailableSeatFor(player) ||
            (entity.method_5642() != null && entity.method_5642() !== player)
        ) {
            return RidersCallResult.NOT_RIDEABLE
        }
        return null
    }

    /**
     * Three-valued result: null when there is no controller, no context, or a context in a
     * different style; false when the context matches but there is no behaviour; otherwise the
     * behaviour's isActive verdict.
     */
    private fun checkActiveBehaviour(
        entity: PokemonEntity,
        expectedStyle: RidingStyle,
    ): Boolean? {
        val controller = entity.ridingController ?: return null
        val context = controller.context ?: return null
        if (context.style != expectedStyle) return null
        val behaviour = controller.behaviour ?: return false
        return behaviour.isActive(context.settings, context.state, entity)
    }

    /**
     * Whether the Pokemon can move in the given style, using the loaded entity when present
     * and the form's movement behaviour otherwise.
     */
    private fun supportsMovement(
        pokemon: Pokemon,
        entity: PokemonEntity?,
        style: RidingStyle,
    ): Boolean {
        // A loaded entity takes precedence over the form's data. In both branches, LIQUID accepts
        // either swimming in water or walking on water.
        if (entity != null) {
            return when (style) {
                RidingStyle.LAND -> entity.canWalk()
                RidingStyle.LIQUID -> entity.canSwimInWater() || entity.canWalkOnWater()
                RidingStyle.AIR -> entity.canFly()
            }
        }

        val moving = pokemon.form.behaviour.moving
        return when (style) {
            RidingStyle.LAND -> moving.walk.canWalk
            RidingStyle.LIQUID -> moving.swim.canSwimInWater || moving.swim.canWalkOnWater
            RidingStyle.AIR -> moving.fly.canFly
        }
    }

    private fun wrongEnvironmentResult(style: RidingStyle): RidersCallResult =
        when (style) {
            RidingStyle.LAND -> RidersCallResult.WRONG_ENVIRONMENT_LAND
            RidingStyle.LIQUID -> RidersCallResult.WRONG_ENVIRONMENT_LIQUID
            RidingStyle.AIR -> RidersCallResult.WRONG_ENVIRONMENT_AIR
        }
}
