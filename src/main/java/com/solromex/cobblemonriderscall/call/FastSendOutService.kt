/*
 * Spawns a chosen party Pokemon as a fresh entity for a ride-call session and undoes that spawn
 * when any check along the way fails. spawn checks the session against the player, Pokemon, style
 * and SPAWNING phase, then runs Cobblemon's sendOut with a callback that binds the candidate to
 * the session, turns it toward the player and arms cleanup. Afterwards it checks the committed
 * entity again, before and after emitting POKEMON_SENT_POST, and only then moves the session to
 * ACQUIRED. Failures route to cleanupExactCandidate or cleanupUncommittedCandidate. The exact path
 * and rollbackSessionTarget share executeTargetCleanup, which runs a removal action at most once
 * per session and later only re-proves a cached failure.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.CobblemonSounds
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.pokemon.PokemonSentEvent
import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.PlatformType
import com.cobblemon.mod.common.entity.pokemon.PokemonBehaviourFlag
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState
import com.cobblemon.mod.common.pokemon.activestate.SentOutState
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.CobblemonRidersCall
import com.solromex.cobblemonriderscall.network.RidersCallResult

import java.util.UUID

import net.minecraft.class_2398
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3419
import net.minecraft.class_3532
import net.minecraft.server.MinecraftServer

internal object FastSendOutService {
    /**
     * Returns Acquired with the new entity only when every check passes; every Rejected outcome
     * carries a result code, and after sendOut has produced an entity it is paired with a cleanup
     * attempt, except when sendOut itself returns null.
     */
    fun spawn(
        session: RideCallSession,
        player: class_3222,
        pokemon: Pokemon,
        position: class_243,
        style: RidingStyle,
        provenance: TargetProvenance,
    ): TargetAcquisition {
        // The session must be the one the manager owns and must match this player, Pokemon, style
        // and the SPAWNING phase. EXISTING provenance is refused here, just as
        // rollbackSessionTarget treats it as nothing to remove.
        if (!RideCallSessionManager.owns(session) ||
            session.playerUuid != player.method_5667() ||
            session.targetPokemonUuid != pokemon.uuid ||
            session.expectedStyle != style ||
            session.phase != RideCallPhase.SPAWNING ||
            provenance == TargetProvenance.EXISTING
        ) {
            return TargetAcquisition.Rejected(RidersCallResult.GENERIC_FAILURE)
        }
        // The exact inactive state object is kept so the callback can confirm by identity that
        // nothing replaced it before the entity was prepared.
        val expectedInactiveState = pokemon.state as? InactivePokemonState
            ?: return TargetAcquisition.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        // A Pokemon that already has an entity, or a failed claimSendOut, stops the attempt before
        // anything is spawned.
        if (pokemon.entity != null || !session.claimSendOut()) {
            return TargetAcquisition.Rejected(RidersCallResult.GENERIC_FAILURE)
        }

        val level = player.method_51469()
        // These locals record how far the attempt got; the generic catch reads them to choose
        // between exact and uncommitted cleanup.
        var candidate: PokemonEntity? = null
        var writtenState: SentOutState? = null
        var configuredYaw: Float? = null
        var preparedForWorld = false
        var postAttempted = false
        return try {
            // The lambda receives the prepared entity before sendOut returns it, and any exception
            // thrown inside it leaves through the catch blocks below.
            val spawned = pokemon.sendOut(level, position, null) { entity ->
                candidate = entity
                // Binding stores the dimension, numeric id, entity UUID and Pokemon UUID;
                // candidateIdentityIsGone later looks the candidate up by these.
                val registered = session.bindSpawnCandidate(
                    level.method_27983(),
                    entity.method_5628(),
                    entity.method_5667(),
                    entity.pokemon.uuid,
                    provenance,
                )
                check(registered) { "Rider's Call failed to register its send-out candidate" }
                // While the callback runs, the Pokemon must still hold the captured inactive state
                // and have no entity. The selected party slot, owner and dimension must also be
                // unchanged.
                check(pokemon.state === expectedInactiveState && pokemon.entity == null) {
                    "Pokemon state changed during Rider's Call send-out PRE"
                }
                check(player.party().get(session.selectedSlot) === pokemon) {
                    "Rider's Call party selection changed during send-out PRE"
                }
                check(pokemon.ownerUUID == player.method_5667() && player.method_37908().method_27983() == session.originLevel) {
                    "Rider's Call owner or dimension changed during send-out PRE"
                }
                // The yaw is kept so verifyCommittedSpawn can compare the entity's rotation and
                // spawn direction against it later.
                configuredYaw = configureSpawnedEntity(entity, player, pokemon, style)
                // An unsafe spot throws the dedicated exception, so the catch reports
                // NO_SPAWN_POSITION instead of a generic failure.
                if (!SafeSpawnLocator.isSafeAfterSendOut(entity, style)) throw UnsafePreparedSpawnException()
                // Arm exact cleanup before the prepared candidate can enter the world.
                check(session.markSpawnMayHaveEnteredWorld(entity.method_5667())) {
                    "Rider's Call failed to arm exact cleanup for its prepared send-out candidate"
                }
                preparedForWorld = true
            } ?: return TargetAcquisition.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
            // A missing or non-SentOutState value leaves this null, which makes every later
            // verifyCommittedSpawn call fail.
            writtenState = pokemon.state as? SentOutState
            check(session.markSpawnMayHaveEnteredWorld(spawned.method_5667())) {
                "Rider's Call failed to mark its send-out candidate as entered"
            }
            // A returned entity that differs from the one the callback saw is rejected, and
            // cleanup then targets the callback's candidate when there is one.
            if (spawned !== candidate || !verifyCommittedSpawn(player, pokemon, spawned, writtenState, style, configuredYaw)) {
                cleanupExactCandidate(session, pokemon, candidate ?: spawned)
                return TargetAcquisition.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
            }
            // Safety is checked again because the committed entity is checked in the world, not as
            // the prepared object.
            if (!SafeSpawnLocator.isSafeAfterSendOut(spawned, style)) {
                cleanupExactCandidate(session, pokemon, spawned)
                return TargetAcquisition.Rejected(RidersCallResult.NO_SPAWN_POSITION)
            }
            // Both claimPost and markPostPublished must succeed before the event fires;
            // hasPublishedPost later decides whether cleanup recalls the Pokemon or only removes
            // the entity.
            if (!session.claimPost()) {
                cleanupExactCandidate(session, pokemon, spawned)
                return TargetAcquisition.Rejected(RidersCallResult.GENERIC_FAILURE)
            }
            if (!session.markPostPublished()) {
                cleanupExactCandidate(session, pokemon, spawned)
                return TargetAcquisition.Rejected(RidersCallResult.GENERIC_FAILURE)
            }
            // Set before emitting, so an exception thrown by a listener still leads to exact
            // cleanup in the catch.
            postAttempted = true
            CobblemonEvents.POKEMON_SENT_POST.emit(
                PokemonSentEvent.Post(pokemon, level, position, spawned)
            )
            // Listeners of the post event may have changed the entity, so ownership, rotation,
            // flags and safety are checked a third time.
            if (
                !verifyCommittedSpawn(player, pokemon, spawned, writtenState, style, configuredYaw) ||
                !SafeSpawnLocator.isSafeAfterSendOut(spawned, style)
            ) {
                cleanupExactCandidate(session, pokemon, spawned)
                return TargetAcquisition.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
            }
            // Fails when the session is no longer in SPAWNING, for example when something else
            // moved its phase during the event.
            if (!session.transition(RideCallPhase.SPAWNING, RideCallPhase.ACQUIRED)) {
                cleanupExactCandidate(session, pokemon, spawned)
                return TargetAcquisition.Rejected(RidersCallResult.GENERIC_FAILURE)
            }
            if (session.config.playSummonEffects) playShortFeedback(spawned)
            TargetAcquisition.Acquired(spawned, provenance)
        } catch (_: UnsafePreparedSpawnException) {
            // This exception is only thrown inside the callback before preparedForWorld is set, so
            // the candidate has not been recorded as entered and the uncommitted cleanup applies.
            cleanupUncommittedCandidate(session, pokemon, candidate, writtenState)
            TargetAcquisition.Rejected(RidersCallResult.NO_SPAWN_POSITION)
        } catch (exception: Exception) {
            CobblemonRidersCall.LOGGER.error(
                "Rider's Call fast send-out failed for player {} and request {}",
                session.playerUuid,
                session.requestId,
                exception,
            )
            // The entity may be in the world or referenced by the written state even when the
            // flags above were never set.
            val enteredWorld = candidateEnteredWorld(candidate, writtenState)
            if (preparedForWorld || enteredWorld) {
                candidate?.let { entity ->
                    if (!session.markSpawnMayHaveEnteredWorld(entity.method_5667())) {
                        CobblemonRidersCall.LOGGER.error(
                            "Rider's Call could not record an entered send-out candidate for player {} and request {}",
                            session.playerUuid,
                            session.requestId,
                        )
                    }
                }
            }
            // Once the candidate may be in the world, or the post event may have run, it is
            // removed by exact cleanup; otherwise the lighter uncommitted cleanup discards it and
            // resets the state.
            if (postAttempted || preparedForWorld || enteredWorld) {
                candidate?.let { cleanupExactCandidate(session, pokemon, it) }
            } else {
                cleanupUncommittedCandidate(session, pokemon, candidate, writtenState)
            }
            TargetAcquisition.Rejected(RidersCallResult.GENERIC_FAILURE)
        }
    }

    /**
     * Removes the target this session spawned. Returns true when there is nothing to clean up or
     * the cleanup is proven, false when the target cannot be identified exactly or the proof fails.
     */
    fun rollbackSessionTarget(
        player: class_3222?,
        session: RideCallSession,
        server: MinecraftServer? = player?.field_13995,
    ): Boolean {
        val provenance = session.targetProvenance ?: return true
        if (provenance == TargetProvenance.EXISTING) return true
        val targetUuid = session.targetEntityUuid ?: return true
        // Without a server the levels cannot be searched, so success cannot be proven.
        val activeServer = server ?: return false
        val storedPokemon = Cobblemon.storage.getParty(session.playerUuid, activeServer.method_30611())
            .firstOrNull { it.uuid == session.targetPokemonUuid }
        val stateEntity = storedPokemon?.entity?.takeIf { it.method_5667() == targetUuid }
        var loadedEntity: PokemonEntity? = null
        // Every level is searched by entity UUID; two different objects carrying the same UUID
        // make the target ambiguous and the rollback fails.
        activeServer.method_3738().forEach { level ->
            val entity = level.method_14190(targetUuid) as? PokemonEntity ?: return@forEach
            if (loadedEntity != null && loadedEntity !== entity) return false
            loadedEntity = entity
        }
        // With no loaded or state-linked entity, the action is empty and success rests only on the
        // stored state and the bound identity being gone everywhere.
        val entity = loadedEntity ?: stateEntity ?: return executeTargetCleanup(
            session,
            action = {},
            proof = {
                (storedPokemon == null || targetStateIsGone(storedPokemon, targetUuid)) &&
                    candidateIdentityIsGone(activeServer, session, targetUuid)
            },
        )
        // The found entity must carry the target UUID, the session's Pokemon, the session's player
        // as owner and, when a party copy was found, that very Pokemon object.
        if (
            entity.method_5667() != targetUuid ||
            entity.pokemon.uuid != session.targetPokemonUuid ||
            entity.method_6139() != session.playerUuid ||
            (storedPokemon != null && entity.pokemon !== storedPokemon)
        ) {
            return false
        }
        val pokemon = entity.pokemon
        // The Pokemon is recalled only while it still points at this entity; otherwise the entity
        // alone goes through method_31472.
        return executeTargetCleanup(
            session,
            action = {
                if (pokemon.entity === entity) pokemon.recall() else entity.method_31472()
            },
            proof = {
                targetStateIsGone(pokemon, targetUuid) &&
                    entityIsGone(entity)
            },
        )
    }

    /**
     * Sets owner, clears platform and beam mode, turns the entity toward the player with zero
     * pitch, and sets FLYING only for AIR style; returns the yaw it applied.
     */
    private fun configureSpawnedEntity(
        entity: PokemonEntity,
        player: class_3222,
        pokemon: Pokemon,
        style: RidingStyle,
    ): Float {
        entity.method_6174(pokemon.ownerUUID)
        entity.platform = PlatformType.NONE
        entity.beamMode = 0
        // Example: the player 5 blocks along +x of the entity gives atan2(-5, 0), which is -90
        // degrees. Equal positions give atan2(-0.0, 0.0), which is finite, so the body-rotation
        // fallback only applies when the coordinates yield NaN.
        val delta = player.method_19538().method_1020(entity.method_19538())
        // Face the player; fall back to the player's body rotation, then to zero.
        val targetYaw = class_3532.method_15393(
            Math.toDegrees(Math.atan2(-delta.field_1352, delta.field_1350)).toFloat().takeIf { it.isFinite() }
                ?: player.field_6283.takeIf { it.isFinite() }
                ?: 0.0F,
        )
        entity.method_36456(targetYaw)
        entity.field_5982 = targetYaw
        entity.field_6283 = targetYaw
        entity.field_6241 = targetYaw
        entity.method_36457(0.0F)
        entity.field_6004 = 0.0F
        entity.method_5841().method_12778(PokemonEntity.SPAWN_DIRECTION, targetYaw)
        entity.setBehaviourFlag(PokemonBehaviourFlag.FLYING, style == RidingStyle.AIR)
        return targetYaw
    }

    /**
     * Every link between Pokemon, state and entity is compared by identity, and the level must
     * resolve the same object by numeric id and by UUID. Spawn direction and body yaw must match
     * the applied yaw within 0.001 after method_15393 is applied to the difference.
     */
    private fun verifyCommittedSpawn(
        player: class_3222,
        pokemon: Pokemon,
        entity: PokemonEntity,
        writtenState: SentOutState?,
        style: RidingStyle,
        expectedYaw: Float?,
    ): Boolean {
        val level = player.method_51469()
        val spawnDirection = entity.method_5841().method_12789(PokemonEntity.SPAWN_DIRECTION)
        return expectedYaw != null &&
            writtenState != null &&
            pokemon.state === writtenState &&
            writtenState.entity === entity &&
            pokemon.entity === entity &&
            entity.pokemon === pokemon &&
            entity.method_6139() == player.method_5667() &&
            entity.method_37908() === level &&
            level.method_8469(entity.method_5628()) === entity &&
            level.method_14190(entity.method_5667()) === entity &&
            entity.method_5805() &&
            !entity.method_31481() &&
            entity.beamMode == 0 &&
            entity.platform == PlatformType.NONE &&
            entity.getBehaviourFlag(PokemonBehaviourFlag.FLYING) == (style == RidingStyle.AIR) &&
            spawnDirection.isFinite() &&
            Math.abs(class_3532.method_15393(spawnDirection - expectedYaw)) < 0.001F &&
            Math.abs(class_3532.method_15393(entity.field_6283 - expectedYaw)) < 0.001F &&
            entity.method_36455().isFinite() &&
            entity.method_36454().isFinite()
    }

    /**
     * Discards a candidate that never got past the prepared stage, and resets the state to
     * inactive only when the captured state belongs to this candidate.
     */
    private fun cleanupUncommittedCandidate(
        session: RideCallSession,
        pokemon: Pokemon,
        entity: PokemonEntity?,
        capturedState: SentOutState?,
    ) {
        entity ?: return
        val stateBelongsToCandidate = session.targetEntityUuid == entity.method_5667() &&
            capturedState != null &&
            pokemon.state === capturedState &&
            (capturedState.entity == null || capturedState.entity === entity)
        try {
            // The state is checked again after discarding because that call may already have
            // replaced it.
            if (!entity.method_31481()) entity.method_31472()
            if (stateBelongsToCandidate && pokemon.state === capturedState) {
                pokemon.state = InactivePokemonState()
            }
        } finally {
            // The session releases its hold on the candidate only once the entity reports
            // method_31481, even when the reset above threw.
            if (entity.method_31481()) {
                session.releaseUncommittedCandidate(entity.method_5667())
            }
        }
    }

    /**
     * Picks the Pokemon's current entity when it carries the bound UUID, else the given entity if
     * it is not already removed. Proof always checks the given entity.
     */
    private fun cleanupExactCandidate(
        session: RideCallSession,
        pokemon: Pokemon,
        entity: PokemonEntity,
    ): Boolean {
        val targetUuid = session.targetEntityUuid ?: return true
        val exactTarget = pokemon.entity?.takeIf { it.method_5667() == targetUuid } ?: entity.takeIf { !it.method_31481() }
        return executeTargetCleanup(
            session,
            action = {
                exactTarget?.let {
                    // Recall is used only after the post event has been published; before that the
                    // entity is only removed.
                    if (pokemon.entity === it && session.hasPublishedPost()) pokemon.recall() else it.method_31472()
                }
            },
            proof = { targetStateIsGone(pokemon, targetUuid) && entityIsGone(entity) },
        )
    }

    /**
     * The session's critical flag keeps this from running twice at once, and a nested or
     * concurrent call gets the cached result, or false when none exists.
     */
    private fun executeTargetCleanup(
        session: RideCallSession,
        action: () -> Unit,
        proof: () -> Boolean,
    ): Boolean {
        if (!session.enterTargetCleanupCritical()) {
            return session.targetCleanupResult() ?: false
        }
        return try {
            val prior = session.targetCleanupResult()
            when {
                prior == true -> true
                // A cached failure gets a fresh proof instead of running the action again.
                prior == false -> session.reproveFailedTargetCleanup(proveTargetCleanup(session, proof))
                // A failed beginTargetCleanup means another path already started cleanup, so its
                // recorded result, or false, is returned.
                !session.beginTargetCleanup() ->
                    session.targetCleanupResult() ?: false
                else -> {
                    // An exception from the action does not decide the outcome; only the proof
                    // does, and the exception is logged twice only when the proof still succeeds.
                    var actionFailure: Exception? = null
                    try {
                        action()
                    } catch (exception: Exception) {
                        actionFailure = exception
                        CobblemonRidersCall.LOGGER.error(
                            "Rider's Call target cleanup action threw for player {} and request {}",
                            session.playerUuid,
                            session.requestId,
                            exception,
                        )
                    }
                    val succeeded = proveTargetCleanup(session, proof)
                    session.finishTargetCleanup(succeeded)
                    if (succeeded && actionFailure != null) {
                        CobblemonRidersCall.LOGGER.warn(
                            "Rider's Call target cleanup reached its proven final state after an exception for player {} and request {}",
                            session.playerUuid,
                            session.requestId,
                            actionFailure,
                        )
                    }
                    succeeded
                }
            }
        } finally {
            session.exitTargetCleanupCritical()
        }
    }

    /**
     * A proof that throws counts as unproven.
     */
    private fun proveTargetCleanup(session: RideCallSession, proof: () -> Boolean): Boolean = try {
        proof()
    } catch (exception: Exception) {
        CobblemonRidersCall.LOGGER.error(
            "Rider's Call target cleanup proof threw for player {} and request {}",
            session.playerUuid,
            session.requestId,
            exception,
        )
        false
    }

    /**
     * With an entity still attached, the target is gone only if that entity has a different UUID;
     * with none, only if the state is no longer SentOutState.
     */
    private fun targetStateIsGone(pokemon: Pokemon, targetUuid: UUID): Boolean {
        pokemon.entity?.let { return it.method_5667() != targetUuid }
        return pokemon.state !is SentOutState
    }

    private fun entityIsGone(entity: PokemonEntity): Boolean {
        // An entity whose level is not a server level cannot be checked and counts as still
        // present.
        val level = entity.method_37908() as? class_3218 ?: return false
        return entity.method_31481() &&
            level.method_8469(entity.method_5628()) !== entity &&
            level.method_14190(entity.method_5667()) !== entity
    }

    private fun candidateIdentityIsGone(
        server: MinecraftServer,
        session: RideCallSession,
        targetUuid: UUID,
    ): Boolean {
        // The numeric id is looked up only in the bound dimension, and a match counts only if that
        // entity also carries the target UUID, so a reused id does not block success.
        val identity = session.spawnCandidateIdentity()
        for (level in server.method_3738()) {
            val byUuid = level.method_14190(targetUuid)
            val byId = identity?.takeIf { it.dimension == level.method_27983() }
                ?.let { level.method_8469(it.entityId) }
            if (byUuid != null || byId?.method_5667() == targetUuid) return false
        }
        return true
    }

    /**
     * True when the captured state references the entity or its level resolves it by id or by
     * UUID.
     */
    private fun candidateEnteredWorld(entity: PokemonEntity?, capturedState: SentOutState?): Boolean {
        val bound = entity ?: return false
        val level = bound.method_37908() as? class_3218 ?: return false
        return capturedState?.entity === bound ||
            level.method_8469(bound.method_5628()) === bound ||
            level.method_14190(bound.method_5667()) === bound
    }

    /**
     * Built with suppression and stack trace disabled, so throwing it costs little; it is caught
     * in spawn and never logged.
     */
    private class UnsafePreparedSpawnException : RuntimeException(
        null,
        null,
        false,
        false,
    )

    /**
     * Plays the send-out sound at volume 0.45 and pitch 1.15, then eight particles at half of
     * method_17682 above the feet. Exceptions are only logged, so this cannot undo an acquired
     * spawn.
     */
    private fun playShortFeedback(entity: PokemonEntity) {
        try {
            val level = entity.method_37908() as? class_3218 ?: return
            level.method_43128(
                null,
                entity.method_23317(),
                entity.method_23318(),
                entity.method_23321(),
                CobblemonSounds.POKE_BALL_SEND_OUT,
                class_3419.field_15248,
                0.45F,
                1.15F,
            )
            level.method_14199(
                class_2398.field_11203,
                entity.method_23317(),
                entity.method_23318() + entity.method_17682() * 0.5,
                entity.method_23321(),
                8,
                entity.method_17681() * 0.2,
                entity.method_17682() * 0.15,
                entity.method_17681() * 0.2,
                0.02,
            )
        } catch (exception: Exception) {
            CobblemonRidersCall.LOGGER.warn(
                "Rider's Call skipped optional send-out feedback for entity {}",
                entity.method_5667(),
                exception,
            )
        }
    }
}
