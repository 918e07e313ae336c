/*
 * Tracks one ride-call session per player UUID from start through chase and mount to a single
 * terminal, plus a short-lived input bridge after a successful mount. tryBegin registers a
 * session, and tick drives each one through CinematicHomingController and MountTransaction. Every
 * terminal path converges on finish, which releases homing, may roll back the target, removes the
 * session, broadcasts a discarded candidate and sends the result. Client intent packets feed the
 * live session, or afterwards the CommittedInputBridge, which applies them to the player until
 * native passenger input reaches the same target, the bridge expires or its checks fail.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.solromex.cobblemonriderscall.CobblemonRidersCall
import com.solromex.cobblemonriderscall.config.RidersCallConfig
import com.solromex.cobblemonriderscall.network.CallRidePayload
import com.solromex.cobblemonriderscall.network.RideInputIntent
import com.solromex.cobblemonriderscall.network.RideIntentPayload
import com.solromex.cobblemonriderscall.network.RidersCallNetworking
import com.solromex.cobblemonriderscall.network.RidersCallProtocol
import com.solromex.cobblemonriderscall.network.RidersCallResult
import com.solromex.cobblemonriderscall.network.SuccessfulMountSync
import java.util.UUID
import kotlin.jvm.JvmStatic
import net.minecraft.class_1937
import net.minecraft.class_3222
import net.minecraft.class_5321
import net.minecraft.server.MinecraftServer

internal object RideCallSessionManager {
    /**
     * Bridge lifetime after a successful mount: a handoff at tick 1000 expires at 1040, and the
     * checks use >= so tick 1040 already counts as expired.
     */
    private const val POST_COMMIT_INPUT_BRIDGE_TICKS = 40L
    /**
     * Holds at most one session per player UUID; owns compares by identity, so a finished session
     * object is told apart from a newer one under the same key.
     */
    private val sessions = mutableMapOf<UUID, RideCallSession>()
    /**
     * An entry exists only between a successful finish with a mount handoff and its removal by
     * native input, expiry, failed checks, a new tryBegin, disconnect, a player-state abort or
     * abortAll.
     */
    private val committedInputBridges = mutableMapOf<UUID, CommittedInputBridge>()

    fun hasActive(playerUuid: UUID) = playerUuid in sessions

    /**
     * Returns null and leaves the existing session alone when the player already has one;
     * otherwise drops any leftover bridge and registers the new session. The deadline is now plus
     * chaseTimeoutTicks, e.g. now 500 with timeout 200 gives 700.
     */
    fun tryBegin(
        player: class_3222,
        payload: CallRidePayload,
        pokemon: Pokemon,
        now: Long,
        config: RidersCallConfig,
    ): RideCallSession? {
        if (player.method_5667() in sessions) return null
        committedInputBridges.remove(player.method_5667())
        // Both previous mount ids stay null unless the method_5854 result is a PokemonEntity.
        val previousMount = player.method_5854() as? PokemonEntity
        return RideCallSession(
            playerUuid = player.method_5667(),
            requestId = payload.requestId,
            selectedSlot = payload.selectedSlot.toInt(),
            targetPokemonUuid = pokemon.uuid,
            originLevel = player.method_37908().method_27983(),
            startedAtTick = now,
            deadlineTick = now + config.chaseTimeoutTicks,
            config = config,
            previousMountEntityUuid = previousMount?.method_5667(),
            previousMountPokemonUuid = previousMount?.pokemon?.uuid,
        ).also { sessions[player.method_5667()] = it }
    }

    /**
     * Identity rather than equality, so a session already finished or replaced for the same player
     * reports false.
     */
    fun owns(session: RideCallSession) = sessions[session.playerUuid] === session

    /**
     * Drops packets with another protocol version. With no session the packet goes to the bridge
     * path. With a session it is forwarded only when the request id matches and the player is
     * still in the origin dimension, together with the current server tick.
     */
    fun updateInputIntent(player: class_3222, payload: RideIntentPayload) {
        if (payload.protocolVersion != RidersCallProtocol.VERSION) return
        val session = sessions[player.method_5667()]
        if (session == null) {
            updateCommittedInputBridge(player, payload)
            return
        }
        if (
            session.playerUuid != player.method_5667() ||
            session.requestId != payload.requestId ||
            player.method_37908().method_27983() != session.originLevel
        ) {
            return
        }
        session.updateInputIntent(payload.requestId, payload.sequence, payload.intent, player.method_51469().method_8510())
    }

    @JvmStatic
    fun onNativePassengerInput(player: class_3222) {
        // Removes the bridge once the player's method_5854 entity is the bridge's target entity
        // and Pokemon and its method_5642 is this player; any mismatch leaves the bridge for the
        // other checks.
        val bridge = committedInputBridges[player.method_5667()] ?: return
        val pokemonEntity = player.method_5854() as? PokemonEntity ?: return
        if (
            pokemonEntity.method_5667() != bridge.targetEntityUuid ||
            pokemonEntity.pokemon.uuid != bridge.targetPokemonUuid ||
            pokemonEntity.method_5642() !== player
        ) {
            return
        }
        // Native input now reaches the committed target, so the bridge is no longer needed.
        committedInputBridges.remove(player.method_5667())
    }

    /**
     * Starts homing and processes its first result at once, so a target that is already ready
     * mounts in the same call and a failed start finishes the session.
     */
    fun beginChase(
        player: class_3222,
        session: RideCallSession,
        pokemon: Pokemon,
        acquired: TargetAcquisition.Acquired,
        style: RidingStyle,
        now: Long,
    ) {
        handleChaseProgress(
            player,
            session,
            CinematicHomingController.start(session, player, pokemon, acquired.entity, style, now),
        )
    }

    /**
     * Bridges are pruned before sessions are advanced.
     */
    fun tick(server: MinecraftServer) {
        pruneCommittedInputBridges(server)
        // Iterates a snapshot because finish removes entries from the map during the loop.
        for (session in sessions.values.toList()) {
            // Skips a snapshot entry that is no longer mapped to this exact object.
            if (!owns(session)) continue
            val player = server.method_3760().method_14602(session.playerUuid)
            if (player == null) {
                // No player to derive the server from, so it is passed explicitly and the client
                // is not notified.
                finish(null, session, RidersCallResult.PLAYER_UNAVAILABLE, notify = false, server = server)
                continue
            }
            val now = player.method_51469().method_8510()
            // The deadline is checked before any phase work, so a session reaching deadlineTick
            // times out even if a mount would have completed this tick.
            if (now >= session.deadlineTick) {
                finish(player, session, RidersCallResult.TIMEOUT)
                continue
            }
            try {
                when (session.phase) {
                    RideCallPhase.CHASING ->
                        handleChaseProgress(player, session, CinematicHomingController.tick(session, player, now))
                    RideCallPhase.MOUNTING -> tickMount(player, session)
                    // ABORTING and COMPLETE do nothing here; any other phase finishes with
                    // GENERIC_FAILURE.
                    RideCallPhase.ABORTING, RideCallPhase.COMPLETE -> Unit
                    else -> finish(player, session, RidersCallResult.GENERIC_FAILURE)
                }
            } catch (exception: Exception) {
                // Any exception from the phase step is logged and turned into GENERIC_FAILURE, so
                // the failing session is removed instead of repeating each tick.
                CobblemonRidersCall.LOGGER.error(
                    "Rider's Call session tick failed for player {} and request {}",
                    session.playerUuid,
                    session.requestId,
                    exception,
                )
                finish(player, session, RidersCallResult.GENERIC_FAILURE)
            }
        }
    }

    /**
     * True only during CHASING when the entity matches both target UUIDs, its method_6139 equals
     * the player's id, it shares the player's level object in the origin dimension, and it passes
     * method_5805 and not method_31481.
     */
    fun isActiveChaseTarget(player: class_3222, entity: PokemonEntity): Boolean {
        val session = sessions[player.method_5667()] ?: return false
        return session.phase == RideCallPhase.CHASING &&
            session.targetEntityUuid == entity.method_5667() &&
            session.targetPokemonUuid == entity.pokemon.uuid &&
            session.playerUuid == player.method_5667() &&
            entity.method_6139() == player.method_5667() &&
            entity.method_37908() === player.method_37908() &&
            entity.method_37908().method_27983() == session.originLevel &&
            entity.method_5805() &&
            !entity.method_31481()
    }

    /**
     * Clears the bridge and finishes silently with a non-success result, so finish may still roll
     * back the target.
     */
    fun abortForDisconnect(player: class_3222) {
        committedInputBridges.remove(player.method_5667())
        val session = sessions[player.method_5667()] ?: return
        finish(player, session, RidersCallResult.GENERIC_FAILURE, notify = false)
    }

    /**
     * Same as abortForDisconnect, except the client is told PLAYER_UNAVAILABLE.
     */
    fun abortForPlayerState(player: class_3222) {
        committedInputBridges.remove(player.method_5667())
        val session = sessions[player.method_5667()] ?: return
        finish(player, session, RidersCallResult.PLAYER_UNAVAILABLE, notify = true)
    }

    /**
     * Finishes every session silently even when the player lookup returns null, passing the server
     * explicitly, then clears all bridges and homing claims.
     */
    fun abortAll(server: MinecraftServer) {
        for (session in sessions.values.toList()) {
            val player = server.method_3760().method_14602(session.playerUuid)
            finish(player, session, RidersCallResult.GENERIC_FAILURE, notify = false, server)
        }
        committedInputBridges.clear()
        CinematicHomingController.clearClaims()
    }

    private fun handleChaseProgress(
        player: class_3222,
        session: RideCallSession,
        progress: ChaseProgress,
    ) {
        // Active leaves the session running, ReadyToMount advances the mount in the same tick, and
        // Failed finishes with the controller's result.
        when (progress) {
            ChaseProgress.Active -> Unit
            ChaseProgress.ReadyToMount -> tickMount(player, session)
            is ChaseProgress.Failed -> finish(player, session, progress.result)
        }
    }

    /**
     * A terminal deferred on the session during the mount step overrides the step's own progress,
     * so a finish that arrived during a critical step is delivered here.
     */
    private fun tickMount(player: class_3222, session: RideCallSession) {
        val progress = MountTransaction.tick(player, session)
        val deferredFailure = session.takeDeferredTerminal()
        if (deferredFailure != null) {
            finish(player, session, deferredFailure.result, deferredFailure.notify)
            return
        }
        when (progress) {
            MountProgress.Succeeded -> finish(player, session, RidersCallResult.SUCCESS, notify = true)
            is MountProgress.Failed -> finish(player, session, progress.result, notify = true)
            MountProgress.WaitingForContext -> Unit
        }
    }

    /**
     * Stale or duplicate sequences, another request id or invalid intents are ignored without
     * ending the bridge. Example: with latestSequence 7, sequence 7 is ignored, while sequence 8
     * is applied and stored.
     */
    private fun updateCommittedInputBridge(player: class_3222, payload: RideIntentPayload) {
        val bridge = committedInputBridges[player.method_5667()] ?: return
        val currentTick = player.method_51469().method_8510()
        if (
            payload.requestId != bridge.requestId ||
            payload.sequence <= bridge.latestSequence ||
            !payload.intent.isValid ||
            currentTick >= bridge.expiresAtTick ||
            player.method_37908().method_27983() != bridge.dimension
        ) {
            // Only expiry or a dimension change ends the bridge; the other rejections keep it for
            // later packets.
            if (currentTick >= bridge.expiresAtTick || player.method_37908().method_27983() != bridge.dimension) {
                neutralizeBridgeInputIfSafe(player, bridge)
                committedInputBridges.remove(player.method_5667())
            }
            return
        }
        // The target must still be the player's method_5642 entity in the same level object,
        // passing method_5805 and not method_31481; otherwise input is zeroed and the bridge
        // removed.
        val pokemonEntity = player.method_5854() as? PokemonEntity
        if (
            pokemonEntity == null ||
            pokemonEntity.method_5667() != bridge.targetEntityUuid ||
            pokemonEntity.pokemon.uuid != bridge.targetPokemonUuid ||
            pokemonEntity.method_5642() !== player ||
            pokemonEntity.method_37908() !== player.method_37908() ||
            !pokemonEntity.method_5805() ||
            pokemonEntity.method_31481()
        ) {
            neutralizeBridgeInputIfSafe(player, bridge)
            committedInputBridges.remove(player.method_5667())
            return
        }
        applyInputIntent(player, payload.intent)
        // The copy stores the newer sequence, so later packets must exceed it.
        committedInputBridges[player.method_5667()] = bridge.copy(latestSequence = payload.sequence)
    }

    private fun pruneCommittedInputBridges(server: MinecraftServer) {
        // Uses an explicit iterator so invalid entries can be removed while looping. An offline
        // player drops the bridge without any input reset.
        val iterator = committedInputBridges.entries.iterator()
        while (iterator.hasNext()) {
            val (playerUuid, bridge) = iterator.next()
            val player = server.method_3760().method_14602(playerUuid)
            val riding = player?.method_5854() as? PokemonEntity
            val stillValid = player != null &&
                player.method_51469().method_8510() < bridge.expiresAtTick &&
                player.method_37908().method_27983() == bridge.dimension &&
                riding != null &&
                riding.method_5667() == bridge.targetEntityUuid &&
                riding.pokemon.uuid == bridge.targetPokemonUuid &&
                riding.method_5642() === player &&
                !riding.method_31481()
            if (!stillValid) {
                if (player != null) neutralizeBridgeInputIfSafe(player, bridge)
                iterator.remove()
            }
        }
    }

    private fun applyInputIntent(player: class_3222, intent: RideInputIntent) {
        // Positive vertical sets the third argument, negative the fourth, and zero neither.
        player.method_14218(
            intent.strafe.toFloat(),
            intent.forward.toFloat(),
            intent.vertical > 0,
            intent.vertical < 0,
        )
        player.method_5728(intent.sprinting)
    }

    /**
     * Zeros input when the player has no method_5854 entity or it is the bridge target, and
     * returns unchanged on any other entity, so input meant for that entity is not overwritten.
     */
    private fun neutralizeBridgeInputIfSafe(player: class_3222, bridge: CommittedInputBridge) {
        val riding = player.method_5854()
        if (riding != null) {
            val pokemonEntity = riding as? PokemonEntity ?: return
            if (
                pokemonEntity.method_5667() != bridge.targetEntityUuid ||
                pokemonEntity.pokemon.uuid != bridge.targetPokemonUuid
            ) {
                return
            }
        }
        player.method_14218(0.0f, 0.0f, false, false)
        player.method_5728(false)
    }

    /**
     * Returns false when the session is not the mapped one or its terminal was already claimed,
     * true when deferred during a critical step, and otherwise whether cleanup fully succeeded.
     * notify defaults to true only when a player is given, and server to the player's field_13995.
     */
    fun finish(
        player: class_3222?,
        session: RideCallSession,
        result: RidersCallResult,
        notify: Boolean = player != null,
        server: MinecraftServer? = player?.field_13995,
    ): Boolean {
        if (sessions[session.playerUuid] !== session) return false
        if (session.deferTerminalIfCritical(result, notify)) return true
        if (!session.claimTerminal()) return false

        // A terminal deferred earlier wins over the arguments, e.g. a deferred TIMEOUT with notify
        // false replaces a later SUCCESS call with notify true.
        val deferredTerminal = session.takeDeferredTerminal()
        val effectiveResult = deferredTerminal?.result ?: result
        val effectiveNotify = deferredTerminal?.notify ?: notify
        var cleanupSucceeded = true
        var removedCandidate: SpawnCandidateIdentity? = null
        try {
            try {
                // Release homing before rollback or broadcast.
                CinematicHomingController.release(server, session)
            } catch (exception: Exception) {
                cleanupSucceeded = false
                CobblemonRidersCall.LOGGER.error(
                    "Rider's Call cinematic homing cleanup failed for player {} and request {}",
                    session.playerUuid,
                    session.requestId,
                    exception,
                )
            }

            // Rollback runs only for non-success results the session permits; a failed rollback
            // makes cleanup false, and an earlier false is kept.
            if (effectiveResult != RidersCallResult.SUCCESS && session.mayRollbackTargetOnFailure()) {
                cleanupSucceeded = FastSendOutService.rollbackSessionTarget(
                    player = player,
                    session = session,
                    server = server,
                ) && cleanupSucceeded
            } else if (effectiveResult != RidersCallResult.SUCCESS) {
                CobblemonRidersCall.LOGGER.warn(
                    "Rider's Call preserved the target after an incomplete mount rollback for player {} and request {}",
                    session.playerUuid,
                    session.requestId,
                )
            }

            if (effectiveResult != RidersCallResult.SUCCESS) {
                // Read only on failure and broadcast after the session has left the map.
                removedCandidate = session.confirmedRemovedCandidate()
            }
        } catch (exception: Exception) {
            cleanupSucceeded = false
            CobblemonRidersCall.LOGGER.error(
                "Rider's Call cleanup failed for player {} and request {}",
                session.playerUuid,
                session.requestId,
                exception,
            )
        } finally {
            // The session map must not retain a closed session, even when cleanup fails.
            if (sessions[session.playerUuid] === session) sessions.remove(session.playerUuid)
            session.completeTerminal()
        }

        if (!cleanupSucceeded) {
            CobblemonRidersCall.LOGGER.warn(
                "Rider's Call could not fully clean target for player {} and request {}; event cancellation or external state change was preserved",
                session.playerUuid,
                session.requestId,
            )
        }
        // Falls back to the player's server when none was passed, the same default as the
        // parameter.
        val activeServer = server ?: player?.field_13995
        if (activeServer != null && removedCandidate != null) {
            try {
                RidersCallNetworking.broadcastDiscardedCandidate(
                    server = activeServer,
                    requestId = session.requestId,
                    identity = removedCandidate,
                )
            } catch (exception: Exception) {
                CobblemonRidersCall.LOGGER.error(
                    "Rider's Call could not broadcast an exact client cleanup for player {} and request {}",
                    session.playerUuid,
                    session.requestId,
                    exception,
                )
            }
        }
        if (effectiveResult == RidersCallResult.SUCCESS && player != null) {
            // The bridge starts at the session's latest input sequence, so intents the session
            // already handled are not applied again.
            session.committedMountHandoff()?.let { handoff ->
                committedInputBridges[player.method_5667()] = CommittedInputBridge(
                    requestId = session.requestId,
                    targetEntityUuid = handoff.entityUuid,
                    targetPokemonUuid = session.targetPokemonUuid,
                    dimension = session.originLevel,
                    latestSequence = session.latestInputIntentSequence(),
                    expiresAtTick = player.method_51469().method_8510() + POST_COMMIT_INPUT_BRIDGE_TICKS,
                )
            }
        }

        // The client is notified only after cleanup has finished.
        if (effectiveNotify && player != null) {
            // A SUCCESS without handoff facts reaches the client as GENERIC_FAILURE; in that case
            // no bridge was created above either.
            val (responseResult, successfulMount) =
                when (effectiveResult) {
                    RidersCallResult.SUCCESS ->
                        session.committedMountHandoff()
                            ?.let {
                                RidersCallResult.SUCCESS to
                                    SuccessfulMountSync(
                                        targetEntityUuid = it.entityUuid,
                                        style = it.style,
                                        yaw = it.yaw,
                                        worldVelocity = it.worldVelocity,
                                        localRideVelocity = it.localRideVelocity,
                                        free3dPose = it.free3dPose,
                                    )
                            }
                            ?: run {
                                CobblemonRidersCall.LOGGER.error(
                                    "Rider's Call completed a mount without synchronization facts for player {} and request {}",
                                    session.playerUuid,
                                    session.requestId,
                                )
                                RidersCallResult.GENERIC_FAILURE to null
                            }
                    else -> effectiveResult to null
                }
            RidersCallNetworking.sendResult(
                player = player,
                requestId = session.requestId,
                result = responseResult,
                successfulMount = successfulMount,
            )
        }
        // A failed candidate broadcast is logged but does not change this value.
        return cleanupSucceeded
    }

    /**
     * Snapshot of a committed mount used to validate later intents: request, target entity and
     * Pokemon, dimension, last applied sequence and expiry tick.
     */
    private data class CommittedInputBridge(
        val requestId: Long,
        val targetEntityUuid: UUID,
        val targetPokemonUuid: UUID,
        val dimension: class_5321<class_1937>,
        val latestSequence: Int,
        val expiresAtTick: Long,
    )
}
