/*
 * Picks the Pokémon entity for a rider call: it reuses the entity that is already sent out, or it
 * spawns one from a shouldered or inactive party Pokémon through SafeSpawnLocator and
 * FastSendOutService. acquire first checks the session and the current facts again, then resolves
 * an optional previous mount, then branches on pokemon.state. The session must be in VALIDATING on
 * entry, and each path moves it on with transition; a failed transition is reported as
 * REQUEST_IN_PROGRESS. Every failure returns TargetAcquisition.Rejected with a RidersCallResult
 * instead of throwing.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState
import com.cobblemon.mod.common.pokemon.activestate.SentOutState
import com.cobblemon.mod.common.pokemon.activestate.ShoulderedState
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.network.RidersCallResult
import com.solromex.cobblemonriderscall.validation.EligibilityResult
import com.solromex.cobblemonriderscall.validation.EnvironmentClassification
import com.solromex.cobblemonriderscall.validation.EnvironmentClassifier
import com.solromex.cobblemonriderscall.validation.RideEligibilityValidator

import net.minecraft.class_3222

object TargetEntityAcquirer {
    internal fun acquire(session: RideCallSession, player: class_3222, pokemon: Pokemon, style: RidingStyle): TargetAcquisition {
        // validateSession returns null when every check passes, so any non-null result rejects
        // before the Pokémon or the session phase is touched.
        validateSession(session, player, pokemon, style)?.let { return TargetAcquisition.Rejected(it) }
        // Only the spawning paths use the resolved mount, but a Rejected resolution aborts all
        // three paths, including the existing-entity one.
        val previous = when (val resolved = resolvePreviousMount(session, player)) {
            PreviousMountResolution.None -> null
            is PreviousMountResolution.Valid -> resolved.entity
            PreviousMountResolution.Rejected -> return TargetAcquisition.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        }
        return when (val state = pokemon.state) {
            is SentOutState -> acquireExisting(session, player, pokemon, state)
            is ShoulderedState -> acquireFromShoulder(session, player, pokemon, state, style, previous)
            is InactivePokemonState -> acquireFromInactive(session, player, pokemon, style, previous)
        }
    }

    private fun acquireExisting(session: RideCallSession, player: class_3222, expected: Pokemon, state: SentOutState): TargetAcquisition {
        // The phase moves to ACQUIRING_EXISTING before the entity is inspected, so a rejection
        // below leaves the session out of VALIDATING.
        if (!session.transition(RideCallPhase.VALIDATING, RideCallPhase.ACQUIRING_EXISTING)) return TargetAcquisition.Rejected(RidersCallResult.REQUEST_IN_PROGRESS)
        val entity = state.entity ?: return TargetAcquisition.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        if (!isExactExistingEntity(player, expected, state, entity)) return TargetAcquisition.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        // Because of short-circuiting, the move to ACQUIRED is tried only after bindExisting has
        // accepted the entity's method_5667 value; either failure gives GENERIC_FAILURE.
        if (!session.bindExisting(entity.method_5667()) || !session.transition(RideCallPhase.ACQUIRING_EXISTING, RideCallPhase.ACQUIRED)) {
            return TargetAcquisition.Rejected(RidersCallResult.GENERIC_FAILURE)
        }
        return TargetAcquisition.Acquired(entity, TargetProvenance.EXISTING)
    }

    private fun acquireFromShoulder(
        session: RideCallSession,
        player: class_3222,
        expected: Pokemon,
        shoulder: ShoulderedState,
        style: RidingStyle,
        previous: PokemonEntity?,
    ): TargetAcquisition {
        // The position is found while the Pokémon is still shouldered, so a missing position
        // rejects before anything about the Pokémon changes.
        val spawn = SafeSpawnLocator.find(player, expected, style, session.config, previous)
            ?: return TargetAcquisition.Rejected(RidersCallResult.NO_SPAWN_POSITION)
        // The shoulder state must name this player and this Pokémon and must still report it on
        // the shoulder; otherwise the shoulder state is stale.
        if (shoulder.playerUUID != player.method_5667() || shoulder.pokemonUUID != expected.uuid || !shoulder.isStillShouldered(player)) {
            return TargetAcquisition.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        }
        if (!session.transition(RideCallPhase.VALIDATING, RideCallPhase.SPAWNING)) return TargetAcquisition.Rejected(RidersCallResult.REQUEST_IN_PROGRESS)
        // From here on the Pokémon is off the shoulder, and any rejection returns it inactive with
        // the session in SPAWNING.
        expected.recall()
        // The recall must leave the Pokémon inactive, with no entity, and no longer shouldered;
        // any leftover state means the recall did not take effect.
        if (expected.state !is InactivePokemonState || expected.entity != null || shoulder.isStillShouldered(player)) return TargetAcquisition.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        // The session records that this call performed the recall, and this is checked before any
        // further validation.
        if (!session.markShoulderRecalled()) return TargetAcquisition.Rejected(RidersCallResult.GENERIC_FAILURE)
        // The recall changes the Pokémon's state, so ownership, environment and eligibility are
        // checked again, this time in phase SPAWNING.
        validateAfterShoulderRecall(session, player, expected, style)?.let { return TargetAcquisition.Rejected(it) }
        // The recall may have changed the surroundings, so the earlier position is checked again.
        val finalSpawn = if (SafeSpawnLocator.isStillSafe(player.method_51469(), expected, style, spawn)) spawn
        else SafeSpawnLocator.find(player, expected, style, session.config, previous) ?: return TargetAcquisition.Rejected(RidersCallResult.NO_SPAWN_POSITION)
        return FastSendOutService.spawn(session, player, expected, finalSpawn, style, TargetProvenance.SESSION_SPAWNED_SHOULDER)
    }

    private fun acquireFromInactive(
        session: RideCallSession,
        player: class_3222,
        expected: Pokemon,
        style: RidingStyle,
        previous: PokemonEntity?,
    ): TargetAcquisition {
        val spawn = SafeSpawnLocator.find(player, expected, style, session.config, previous)
            ?: return TargetAcquisition.Rejected(RidersCallResult.NO_SPAWN_POSITION)
        if (!session.transition(RideCallPhase.VALIDATING, RideCallPhase.SPAWNING)) return TargetAcquisition.Rejected(RidersCallResult.REQUEST_IN_PROGRESS)
        return FastSendOutService.spawn(session, player, expected, spawn, style, TargetProvenance.SESSION_SPAWNED_INACTIVE)
    }

    private fun validateSession(session: RideCallSession, player: class_3222, expected: Pokemon, style: RidingStyle): RidersCallResult? {
        // A session that the manager no longer owns, or that belongs to another player, is treated
        // like a competing request.
        if (!RideCallSessionManager.owns(session) || session.playerUuid != player.method_5667()) return RidersCallResult.REQUEST_IN_PROGRESS
        // The session must still be in VALIDATING and must match the style, the Pokémon UUID and
        // the origin level it was opened with.
        if (session.phase != RideCallPhase.VALIDATING || session.expectedStyle != style || session.targetPokemonUuid != expected.uuid || session.originLevel != player.method_37908().method_27983()) {
            return RidersCallResult.ENTITY_UNAVAILABLE
        }
        return validateCurrentFacts(session, player, expected, style)
    }

    private fun validateAfterShoulderRecall(
        session: RideCallSession,
        player: class_3222,
        expected: Pokemon,
        style: RidingStyle,
    ): RidersCallResult? {
        if (!RideCallSessionManager.owns(session) || session.phase != RideCallPhase.SPAWNING) return RidersCallResult.REQUEST_IN_PROGRESS
        return validateCurrentFacts(session, player, expected, style)
    }

    private fun validateCurrentFacts(
        session: RideCallSession,
        player: class_3222,
        expected: Pokemon,
        style: RidingStyle,
    ): RidersCallResult? {
        // The reference comparison requires the exact Pokémon instance in the selected slot; an
        // equal copy with the same data fails.
        if (player.party().get(session.selectedSlot) !== expected) return RidersCallResult.NOT_OWNED
        if (expected.getOwnerUUID() != player.method_5667()) return RidersCallResult.NOT_OWNED
        val environment = EnvironmentClassifier.classify(player, session.config.airSupportScanDistance)
        if (environment is EnvironmentClassification.Rejected) return environment.result
        environment as EnvironmentClassification.Allowed
        // The environment decides the style. If it allows a style different from the one
        // requested, the player is reported unavailable instead of switching style.
        if (environment.style != style) return RidersCallResult.PLAYER_UNAVAILABLE
        // Only an EligibilityResult.Rejected yields a result; any other eligibility result becomes
        // null, meaning the checks passed.
        return (RideEligibilityValidator.validate(player, expected, style) as? EligibilityResult.Rejected)?.result
    }

    /**
     * Compares by reference in both directions between the state, the Pokémon and the entity,
     * checks the entity against the player's level through both lookups, and requires it to be
     * idle, with beamMode 0 and phasingTargetId -1.
     */
    private fun isExactExistingEntity(player: class_3222, expected: Pokemon, state: SentOutState, entity: PokemonEntity): Boolean {
        val level = player.method_51469()
        return state.entity === entity && expected.entity === entity && entity.pokemon === expected
            && entity.pokemon.uuid == expected.uuid && entity.method_6139() == player.method_5667()
            && entity.method_37908() === level && level.method_8469(entity.method_5628()) === entity && level.method_14190(entity.method_5667()) === entity
            && entity.method_5805() && !entity.method_31481() && entity.beamMode == 0 && entity.phasingTargetId == -1
    }

    /**
     * Both UUIDs null means no previous mount and gives None. Exactly one null is inconsistent and
     * gives Rejected. When both are set, the player's current vehicle must match them and the
     * party.
     */
    private fun resolvePreviousMount(session: RideCallSession, player: class_3222): PreviousMountResolution {
        val entityUuid = session.previousMountEntityUuid
        val pokemonUuid = session.previousMountPokemonUuid
        if (entityUuid == null && pokemonUuid == null) return PreviousMountResolution.None
        if (entityUuid == null || pokemonUuid == null) return PreviousMountResolution.Rejected
        val entity = player.method_5854() as? PokemonEntity ?: return PreviousMountResolution.Rejected
        val expectedPokemon = player.party().firstOrNull { it.uuid == pokemonUuid } ?: return PreviousMountResolution.Rejected
        val level = player.method_51469()
        return if (
            entity.method_5667() == entityUuid && entity.pokemon.uuid == pokemonUuid && entity.pokemon === expectedPokemon
            && expectedPokemon.entity === entity && entity.method_6139() == player.method_5667() && entity.method_37908() === level
            && level.method_8469(entity.method_5628()) === entity && level.method_14190(entity.method_5667()) === entity && entity.method_5805() && !entity.method_31481()
        ) PreviousMountResolution.Valid(entity) else PreviousMountResolution.Rejected
    }
    /**
     * Three outcomes let acquire tell "no mount recorded" apart from "recorded mount no longer
     * valid".
     */
    private sealed interface PreviousMountResolution {
        data object None : PreviousMountResolution
        data class Valid(val entity: PokemonEntity) : PreviousMountResolution
        data object Rejected : PreviousMountResolution
    }
}
