/*
 * Finishes a Rider's Call by putting the player on the summoned Pokémon entity, and either
 * completes the whole switch or undoes it. Each tick, tick() re-checks every ownership, identity,
 * environment and busy-state fact, then moves the session from MOUNTING to COMMITTING inside a
 * mount-critical section. commit() takes snapshots, orients the target, mounts it, and hands the
 * clipped momentum to it. If the player was riding another Pokémon, that old mount is then
 * recalled with an animation. Any failure before the old recall starts rolls everything back to
 * the snapshots. After that point the target is kept, because the recall cannot be reversed.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.OrientationControllable
import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.api.riding.behaviour.RidingBehaviourState
import com.cobblemon.mod.common.duck.RidePassenger
import com.cobblemon.mod.common.entity.PlatformType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState
import com.cobblemon.mod.common.pokemon.activestate.SentOutState
import com.cobblemon.mod.common.util.isInBattle
import com.cobblemon.mod.common.util.isPartyBusy
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.CobblemonRidersCall
import com.solromex.cobblemonriderscall.compat.hasAvailableSeatFor
import com.solromex.cobblemonriderscall.compat.MountRecallGuard
import com.solromex.cobblemonriderscall.config.RidersCallConfig
import com.solromex.cobblemonriderscall.network.Free3dMountPoseSync
import com.solromex.cobblemonriderscall.network.RidersCallResult
import com.solromex.cobblemonriderscall.validation.EligibilityResult
import com.solromex.cobblemonriderscall.validation.EnvironmentClassification
import com.solromex.cobblemonriderscall.validation.EnvironmentClassifier
import com.solromex.cobblemonriderscall.validation.RideEligibilityValidator

import java.util.concurrent.CompletableFuture

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3532

import org.joml.Matrix3f

/**
 * Stateless singleton: all per-call state lives in the RideCallSession and in the snapshot objects
 * created during one commit.
 */
object MountTransaction {
    /**
     * Returns WaitingForContext, Failed or the result of commit. Only a session still owned by the
     * manager and still in MOUNTING is processed, so a session that is stale or already committing
     * fails at once with GENERIC_FAILURE.
     */
    internal fun tick(player: class_3222, session: RideCallSession): MountProgress {
        // Ownership is checked before the phase so that a session the manager has dropped can
        // never start a new commit.
        if (!RideCallSessionManager.owns(session) || session.phase != RideCallPhase.MOUNTING) {
            return MountProgress.Failed(RidersCallResult.GENERIC_FAILURE)
        }
        // validateFacts has no side effects on the mount itself, except sanitising motion and
        // marking the target as preserved; WaitingForContext leaves the session in MOUNTING for a
        // later tick.
        return when (val facts = validateFacts(player, session)) {
            MountFacts.WaitingForContext -> MountProgress.WaitingForContext
            is MountFacts.Rejected -> MountProgress.Failed(facts.result)
            is MountFacts.Ready -> {
                // The transition is a compare-and-set from MOUNTING, so two overlapping ticks
                // cannot both commit. enterMountCritical runs only when the transition succeeds,
                // because || stops at the first true.
                if (!session.transition(RideCallPhase.MOUNTING, RideCallPhase.COMMITTING) ||
                    !session.enterMountCritical()
                ) {
                    // When the player already sits on the target, failing here must not remove the
                    // target the player is riding.
                    if (facts.alreadyMounted) session.preserveTargetOnFailure()
                    return MountProgress.Failed(RidersCallResult.GENERIC_FAILURE)
                }
                // The finally block runs exitMountCritical even when commit throws before its own
                // catch, so the critical flag is never left set by this method.
                try {
                    commit(player, session, facts)
                } finally {
                    session.exitMountCritical()
                }
            }
        }
    }

    /**
     * Gathers and checks everything commit needs, cheapest identity checks first. The target must
     * be the exact entity bound to the selected party slot's Pokémon, and it must still be
     * registered in the player's level. The result splits into two paths: the player already
     * riding the target, or a fresh mount that may replace a previous Pokémon mount.
     */
    private fun validateFacts(player: class_3222, session: RideCallSession): MountFacts {
        // The player must pass its own state checks and must still be in the dimension the call
        // started in; any other dimension rejects with PLAYER_UNAVAILABLE.
        if (!player.method_5805() || player.method_31481() || player.method_14208() ||
            player.method_37908().method_27983() != session.originLevel
        ) {
            return MountFacts.Rejected(RidersCallResult.PLAYER_UNAVAILABLE)
        }
        // An empty slot and a slot now holding a different Pokémon (UUID or owner mismatch) both
        // map to NOT_OWNED.
        val pokemon = player.party()[session.selectedSlot]
            ?: return MountFacts.Rejected(RidersCallResult.NOT_OWNED)
        if (pokemon.uuid != session.targetPokemonUuid || pokemon.ownerUUID != player.method_5667()) {
            return MountFacts.Rejected(RidersCallResult.NOT_OWNED)
        }
        val targetUuid = session.targetEntityUuid
            ?: return MountFacts.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        // Only a SentOutState with a live entity counts. An inactive state, or a sent-out state
        // without an entity, reports ENTITY_UNAVAILABLE.
        val state = pokemon.state as? SentOutState
            ?: return MountFacts.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        val target = state.entity
            ?: return MountFacts.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        val level = player.method_51469()
        // Both directions of the Pokémon–entity link are compared by reference, and the level
        // lookups by numeric id and by UUID must both return this same instance. A duplicate or a
        // replaced entity with the same UUID is rejected.
        if (target.method_5667() != targetUuid ||
            pokemon.entity !== target ||
            target.pokemon !== pokemon ||
            target.method_6139() != player.method_5667() ||
            target.method_37908() !== level ||
            level.method_8469(target.method_5628()) !== target ||
            level.method_14190(target.method_5667()) !== target ||
            !target.method_5805() ||
            target.method_31481()
        ) {
            return MountFacts.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        }

        // Reference equality with the player's vehicle marks the path where the mount already
        // exists and only orientation and momentum still have to be committed.
        val alreadyMounted = player.method_5854() === target
        // The target is preserved before any rejection below, so that rejecting never unseats a
        // player who is already riding it.
        if (alreadyMounted) {
            session.preserveTargetOnFailure()
        }
        // Both sanitisers are evaluated into separate values before &&, so the entity motion and
        // the riding-state velocity are each cleaned even when the first one is refused.
        val motionAccepted = if (alreadyMounted) {
            val entityMotionAccepted = CinematicHomingController.sanitizeMountMotion(target)
            val ridingMotionAccepted = sanitizeMountedRideVelocity(target)
            entityMotionAccepted && ridingMotionAccepted
        } else {
            CinematicHomingController.validateMountCandidateMotion(target)
        }
        // Motion that cannot be made acceptable aborts with GENERIC_FAILURE instead of handing
        // unbounded velocity to the mount.
        if (!motionAccepted) {
            return MountFacts.Rejected(RidersCallResult.GENERIC_FAILURE)
        }
        // The homing approach for this session and target must have finished before mounting is
        // attempted.
        if (!CinematicHomingController.hasCompleted(session, target)) {
            return MountFacts.Rejected(RidersCallResult.GENERIC_FAILURE)
        }
        val expectedStyle = session.expectedStyle
            ?: return MountFacts.Rejected(RidersCallResult.GENERIC_FAILURE)
        // The environment is classified again at mount time and must still yield the style chosen
        // when the call began. For example, expecting AIR but now classifying LAND reports
        // WRONG_ENVIRONMENT_LAND, named after the current style rather than the expected one.
        val classification = EnvironmentClassifier.classify(
            player,
            session.config.airSupportScanDistance,
        )
        val currentStyle = when (classification) {
            is EnvironmentClassification.Allowed -> classification.style
            is EnvironmentClassification.Rejected -> return MountFacts.Rejected(classification.result)
        }
        if (currentStyle != expectedStyle) {
            return MountFacts.Rejected(wrongEnvironmentResult(currentStyle))
        }
        // The already-mounted path skips RideEligibilityValidator and previous-mount checks, and
        // re-checks only the dynamic busy states and the riding context.
        if (alreadyMounted) {
            dynamicMountRejection(player, pokemon, target)?.let {
                return MountFacts.Rejected(it)
            }
            // Waiting is not a failure: the session stays in MOUNTING and the check repeats on the
            // next tick.
            return when (MountContextGate.check(target, expectedStyle)) {
                MountContextReadiness.Waiting -> MountFacts.WaitingForContext
                MountContextReadiness.Rejected -> MountFacts.Rejected(RidersCallResult.NOT_RIDEABLE)
                MountContextReadiness.Ready -> MountFacts.Ready(
                    pokemon = pokemon,
                    target = target,
                    oldMount = null,
                    alreadyMounted = true,
                    unmountedMomentum = null,
                )
            }
        }
        // Static rideability is only checked for a fresh mount; its rejection result is passed
        // through unchanged.
        val eligibility = RideEligibilityValidator.validate(player, pokemon, expectedStyle)
        if (eligibility is EligibilityResult.Rejected) {
            return MountFacts.Rejected(eligibility.result)
        }
        // Allowed carries null when the player had no previous mount, or the exact old Pokémon
        // entity that will be recalled after the swap.
        val oldMount = when (val old = validatePreviousMount(player, session, target)) {
            is PreviousMountCheck.Rejected -> return MountFacts.Rejected(old.result)
            is PreviousMountCheck.Allowed -> old.entity
        }
        // Momentum is taken from the player's own velocity only when there is no old mount; with
        // an old mount, OldMountSnapshot captures the momentum from the player's ride instead.
        val unmountedMomentum = if (oldMount == null) {
            clipInheritedMomentum(player.method_18798(), session.config)
        } else null
        // The context gate is checked last, so a Waiting answer can only come after every hard
        // rejection has been ruled out.
        return when (MountContextGate.check(target, expectedStyle)) {
            MountContextReadiness.Waiting -> MountFacts.WaitingForContext
            MountContextReadiness.Rejected -> MountFacts.Rejected(RidersCallResult.NOT_RIDEABLE)
            MountContextReadiness.Ready -> MountFacts.Ready(
                pokemon = pokemon,
                target = target,
                oldMount = oldMount,
                alreadyMounted = false,
                unmountedMomentum = unmountedMomentum,
            )
        }
    }

    /**
     * Checks that the vehicle the player rides now matches the previous mount recorded in the
     * session, and that it can be released and recalled. An Allowed result may carry null only
     * when neither UUID was recorded and the player has no vehicle.
     */
    private fun validatePreviousMount(
        player: class_3222,
        session: RideCallSession,
        target: PokemonEntity,
    ): PreviousMountCheck {
        val previousEntityUuid = session.previousMountEntityUuid
        val previousPokemonUuid = session.previousMountPokemonUuid
        val vehicle = player.method_5854()
        // The two recorded UUIDs must be both set or both null. Riding any vehicle with nothing
        // recorded, or having just one UUID recorded, reports UNSUPPORTED_VEHICLE.
        if (previousEntityUuid == null || previousPokemonUuid == null) {
            return if (previousEntityUuid == null && previousPokemonUuid == null && vehicle == null) {
                PreviousMountCheck.Allowed(null)
            } else {
                PreviousMountCheck.Rejected(RidersCallResult.UNSUPPORTED_VEHICLE)
            }
        }
        // A recorded previous mount with no current vehicle means the player got off during the
        // call, reported as MOUNT_CANCELLED.
        if (vehicle == null) return PreviousMountCheck.Rejected(RidersCallResult.MOUNT_CANCELLED)
        val oldMount = vehicle as? PokemonEntity
            ?: return PreviousMountCheck.Rejected(RidersCallResult.UNSUPPORTED_VEHICLE)
        // The old mount may never be the target itself, and its entity and Pokémon UUIDs must both
        // match what the session recorded.
        if (oldMount === target ||
            oldMount.method_5667() != previousEntityUuid ||
            oldMount.pokemon.uuid != previousPokemonUuid
        ) {
            return PreviousMountCheck.Rejected(RidersCallResult.MOUNT_CANCELLED)
        }
        // The old Pokémon is searched in the whole party by UUID, not in the selected slot, since
        // the slot belongs to the target.
        val oldPokemon = player.party().firstOrNull { it.uuid == previousPokemonUuid }
            ?: return PreviousMountCheck.Rejected(RidersCallResult.NOT_OWNED)
        val oldState = oldPokemon.state as? SentOutState
            ?: return PreviousMountCheck.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        val level = player.method_51469()
        // Same identity and registration checks as for the target. The player must also be the
        // controlling passenger, and the old mount must be the entity returned by
        // player.method_5668().
        if (oldMount.pokemon !== oldPokemon ||
            oldPokemon.entity !== oldMount ||
            oldState.entity !== oldMount ||
            oldMount.method_6139() != player.method_5667() ||
            oldMount.method_5642() !== player ||
            player.method_5668() !== oldMount ||
            oldMount.method_37908() !== level ||
            level.method_8469(oldMount.method_5628()) !== oldMount ||
            level.method_14190(oldMount.method_5667()) !== oldMount ||
            !oldMount.method_5805() ||
            oldMount.method_31481()
        ) {
            return PreviousMountCheck.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        }
        // Any passenger other than the player, such as a second rider, blocks the recall; all() on
        // an empty list is true, but the seat check below still requires the player to be seated.
        if (!oldMount.method_5685().all { it === player }) {
            return PreviousMountCheck.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        }
        // The seat returned for the player must be one of the mount's own seats, so a stale seat
        // object is rejected.
        val passengerSeat = oldMount.getSeatForPassenger(player)
        if (passengerSeat == null || !oldMount.seats.contains(passengerSeat)) {
            return PreviousMountCheck.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        }
        // A fainted, tethered, evolving, battling or busy old mount, or one with a non-zero
        // beamMode, a phasing target, a platform or a tethering, cannot be recalled, and the
        // result is FAINTED_OR_BUSY.
        if (oldPokemon.isFainted() ||
            oldPokemon.tetheringId != null ||
            oldMount.isEvolving ||
            oldMount.isBattling ||
            oldMount.isBusy ||
            oldMount.beamMode != 0 ||
            oldMount.phasingTargetId != -1 ||
            oldMount.platform != PlatformType.NONE ||
            oldMount.tethering != null
        ) {
            return PreviousMountCheck.Rejected(RidersCallResult.FAINTED_OR_BUSY)
        }
        return PreviousMountCheck.Allowed(oldMount)
    }

    /**
     * Performs the mount after the session has reached COMMITTING and returns the outcome. Every
     * mutating step is followed by verifyMounted and a check for a deferred terminal. Each failure
     * either rolls back to the snapshots or, once the player must stay on the target, calls
     * preserveTargetOnFailure.
     */
    private fun commit(
        player: class_3222,
        session: RideCallSession,
        facts: MountFacts.Ready,
    ): MountProgress {
        val target = facts.target
        // Already-mounted branch: no tryRidingPokemon call is made. Orientation and momentum are
        // reapplied, and every risky call is wrapped so a failure restores the target snapshot
        // while the player stays seated.
        if (facts.alreadyMounted) {
            val targetSnapshot = TargetSnapshot.capture(target)
            // Read before any orientation or velocity change, so it reflects the style the target
            // was actually using when the commit started.
            val sourceWasAir = hasActualRidingStyle(target, RidingStyle.AIR)
            val expectedStyle = session.expectedStyle
            // A free-3D pose captured from the target and the player is reused so the
            // already-mounted target keeps its current attitude; a null pose leads to yaw-based
            // initialization.
            val inheritedPose = MountHandoffSupport.captureFree3dPose(target, player)
            val orientation = expectedStyle?.let {
                initializeTargetOrientation(
                    target = target,
                    player = player,
                    style = it,
                    fallbackYaw = target.method_36454(),
                    inheritedPose = inheritedPose,
                )
            }
            // A null orientation comes either from a missing expected style or from failed
            // orientation initialization; both end as MOUNT_FAILED with the target kept.
            if (orientation == null) {
                targetSnapshot.restore(target)
                session.preserveTargetOnFailure()
                return MountProgress.Failed(RidersCallResult.MOUNT_FAILED)
            }
            val stillMounted = runCatching {
                verifyMounted(player, session, facts.pokemon, target)
            }.getOrDefault(false)
            // A deferred terminal recorded by the session during these steps overrides an
            // otherwise valid mount.
            if (stillMounted && !session.hasDeferredTerminal()) {
                // Here the momentum comes from the target's own velocity, clipped by the same
                // configured limits as for a fresh mount.
                val handoff = runCatching {
                    applyInheritedMomentum(
                        target = target,
                        player = player,
                        session = session,
                        momentum = clipInheritedMomentum(target.method_18798(), session.config),
                        appliedOrientation = orientation,
                        sourceWasAir = sourceWasAir,
                    )
                }.getOrNull()
                // A null handoff means applyInheritedMomentum threw, and the verification is then
                // skipped by &&.
                val rebasedMounted = handoff != null && runCatching {
                    verifyMounted(player, session, facts.pokemon, target)
                }.getOrDefault(false)
                // recordCommittedMountHandoff must also accept the handoff; a refusal falls
                // through to the restore below.
                if (rebasedMounted && !session.hasDeferredTerminal() &&
                    session.recordCommittedMountHandoff(handoff)
                ) {
                    prewarmLatestInput(player, session)
                    return MountProgress.Succeeded
                }
            }
            // Reached on every failure of the already-mounted branch: the target's orientation,
            // motion and stamina go back to their captured values.
            targetSnapshot.restore(target)
            session.preserveTargetOnFailure()
            return MountProgress.Failed(RidersCallResult.MOUNT_FAILED)
        }
        // Both snapshots are taken before any mutation so rollbackMount can return the target and
        // the old mount to exactly these values.
        val targetSnapshot = TargetSnapshot.capture(target)
        // The old mount snapshot also records the clipped momentum and free-3D pose of the current
        // ride, and these seed the new mount.
        val oldSnapshot = facts.oldMount?.let { OldMountSnapshot.capture(it, session, player) }
        try {
            val expectedStyle = session.expectedStyle
                ?: error("Rider's Call mount style disappeared during commit")
            // A free-3D pose inherited from the old mount is preferred; without one, orientation
            // is set from the target's current yaw.
            val appliedOrientation = initializeTargetOrientation(
                target = target,
                player = player,
                style = expectedStyle,
                fallbackYaw = target.method_36454(),
                inheritedPose = oldSnapshot?.free3dPose,
            ) ?: run {
                rollbackMount(player, session, target, targetSnapshot, oldSnapshot)
                return MountProgress.Failed(RidersCallResult.MOUNT_FAILED)
            }
            // The mount attempt runs inside MountRecallGuard for this session and target, and its
            // Boolean result decides whether the riding request was accepted.
            val accepted = MountRecallGuard.runGuarded(session, player, target) {
                target.tryRidingPokemon(player)
            }
            if (!accepted) {
                rollbackMount(player, session, target, targetSnapshot, oldSnapshot)
                return MountProgress.Failed(RidersCallResult.MOUNT_CANCELLED)
            }
            // The mount is checked again right after riding starts. If the player was placed
            // elsewhere or a terminal was deferred, the mount is undone.
            if (!verifyMounted(player, session, facts.pokemon, target) ||
                session.hasDeferredTerminal()
            ) {
                rollbackMount(player, session, target, targetSnapshot, oldSnapshot)
                return MountProgress.Failed(RidersCallResult.MOUNT_FAILED)
            }

            // Priority order: the old mount's clipped ride momentum, then the player's clipped
            // velocity, then the zero vector.
            val inheritedMomentum = oldSnapshot?.inheritedMomentum
                ?: facts.unmountedMomentum
                ?: class_243.field_1353
            // With no old snapshot, sourceWasAir is false, so a takeoff into AIR receives at least
            // AIR_TAKEOFF_VERTICAL_SPEED of upward speed.
            val handoff = applyInheritedMomentum(
                target = target,
                player = player,
                session = session,
                momentum = inheritedMomentum,
                appliedOrientation = appliedOrientation,
                sourceWasAir = oldSnapshot?.sourceWasAir ?: false,
            )
            // The handoff is recorded only after a further verification; a rejected record is
            // treated like any other failure and rolls back.
            if (!verifyMounted(player, session, facts.pokemon, target) ||
                session.hasDeferredTerminal() ||
                !session.recordCommittedMountHandoff(handoff)
            ) {
                rollbackMount(player, session, target, targetSnapshot, oldSnapshot)
                return MountProgress.Failed(RidersCallResult.MOUNT_FAILED)
            }
            // Without an old mount, nothing remains to recall, and the commit succeeds here.
            if (oldSnapshot == null) {
                prewarmLatestInput(player, session)
                return MountProgress.Succeeded
            }

            // Checked before any recall side effect. If the old mount cannot be recalled, the
            // outcome depends on whether it has already disappeared by other means.
            if (!oldSnapshot.canRecall(player, session)) {
                val oldAlreadyGone = runCatching { oldSnapshot.isGone() }.getOrDefault(false)
                val targetStillCommitted = runCatching {
                    verifyMounted(player, session, facts.pokemon, target)
                }.getOrDefault(false)
                // If the old mount is already gone and the target is still valid, the swap counts
                // as complete even though this code did not recall it.
                if (oldAlreadyGone && targetStillCommitted && !session.hasDeferredTerminal()) {
                    prewarmLatestInput(player, session)
                    return MountProgress.Succeeded
                }
                // A vanished old mount cannot be remounted, so the target is kept instead of
                // rolling back to nothing.
                if (oldAlreadyGone) {
                    session.preserveTargetOnFailure()
                } else {
                    rollbackMount(player, session, target, targetSnapshot, oldSnapshot)
                }
                return MountProgress.Failed(RidersCallResult.MOUNT_FAILED)
            }
            // Navigation, velocity and fall distance are cleared just before the recall so the
            // animated recall starts from a still entity.
            oldSnapshot.freezeForAnimatedRecall()
            // The returned future completes later; only observeAnimatedRecall reacts to its
            // completion.
            val recall = oldSnapshot.entity.recallWithAnimation()
            // The recall counts as started only when the entity shows the exact beam state aimed
            // at this player, which canRecall required to be absent beforehand.
            val started = oldSnapshot.isRecallAnimationStarted(player)
            if (started) {
                oldSnapshot.observeAnimatedRecall(recall, player, session)
            }
            val oldGone = oldSnapshot.isGone()
            val targetStillMounted = verifyMounted(player, session, facts.pokemon, target)
            // Once the recall started or the old entity is already gone, the switch cannot be
            // undone, so success depends only on the target still being valid.
            if ((started || oldGone) && targetStillMounted && !session.hasDeferredTerminal()) {
                prewarmLatestInput(player, session)
                return MountProgress.Succeeded
            }
            // An irreversible recall combined with a changed target state keeps the target and
            // logs an error rather than trying to remount a Pokémon that is being recalled.
            if (started || oldGone) {
                session.preserveTargetOnFailure()
                CobblemonRidersCall.LOGGER.error(
                    "Rider's Call old mount recall became irreversible but the committed target state changed for player {} and request {}; preserving the target",
                    session.playerUuid,
                    session.requestId,
                )
            } else {
                // The recall neither started nor removed the old mount, so the whole swap is
                // rolled back, including remounting the old mount.
                rollbackMount(player, session, target, targetSnapshot, oldSnapshot)
                CobblemonRidersCall.LOGGER.error(
                    "Rider's Call old mount recall animation did not enter its expected state for player {} and request {}",
                    session.playerUuid,
                    session.requestId,
                )
            }
            return MountProgress.Failed(RidersCallResult.MOUNT_FAILED)
        } catch (exception: Exception) {
            // Any failure while probing the old mount counts as not started, which leads to a full
            // rollback.
            val oldRecallAlreadyStarted = oldSnapshot?.let {
                runCatching { it.isGone() || it.isRecallAnimationStarted(player) }
                    .getOrDefault(false)
            } ?: false
            // After the old recall has begun, rolling back is impossible. The mount is reported as
            // successful only if it verifies and a handoff was already recorded before the
            // exception.
            if (oldRecallAlreadyStarted) {
                val completed = runCatching {
                    verifyMounted(player, session, facts.pokemon, target)
                }.getOrDefault(false) && !session.hasDeferredTerminal() &&
                    session.committedMountHandoff() != null
                if (completed) {
                    CobblemonRidersCall.LOGGER.warn(
                        "Rider's Call recovered a committed mount after an exception for player {} and request {}",
                        session.playerUuid,
                        session.requestId,
                        exception,
                    )
                    prewarmLatestInput(player, session)
                    return MountProgress.Succeeded
                }
                session.preserveTargetOnFailure()
                CobblemonRidersCall.LOGGER.error(
                    "Rider's Call mount became irreversible before an exception for player {} and request {}; preserving the target",
                    session.playerUuid,
                    session.requestId,
                    exception,
                )
                return MountProgress.Failed(RidersCallResult.MOUNT_FAILED)
            }
            // No irreversible step had happened, so the full rollback runs before the error is
            // logged.
            rollbackMount(player, session, target, targetSnapshot, oldSnapshot)
            CobblemonRidersCall.LOGGER.error(
                "Rider's Call mount transaction failed for player {} and request {}",
                session.playerUuid,
                session.requestId,
                exception,
            )
            return MountProgress.Failed(RidersCallResult.MOUNT_FAILED)
        }
    }

    /**
     * Undoes a fresh mount: detaches the player from the target, restores the target, and, when
     * there was an old mount, remounts it and restores its state. Returns true only when the
     * target is detached and, if an old snapshot exists, the old mount is back under the player.
     * Exceptions are logged and return false.
     */
    private fun rollbackMount(
        player: class_3222,
        session: RideCallSession,
        target: PokemonEntity,
        targetSnapshot: TargetSnapshot,
        oldSnapshot: OldMountSnapshot?,
    ): Boolean {
        return try {
            // Starts true so that a player who is no longer on the target counts as already
            // detached.
            var targetDetached = true
            // If detaching leaves the player on the target, the target is marked preserved,
            // because its snapshot cannot be restored under a rider.
            if (player.method_5854() === target) {
                player.method_5848()
                targetDetached = player.method_5854() !== target
                if (!targetDetached) session.preserveTargetOnFailure()
            }
            // The target snapshot is applied only once the player is off the target, whether
            // detaching just succeeded or the player had already left.
            if (player.method_5854() !== target) targetSnapshot.restore(target)
            if (oldSnapshot == null) return targetDetached
            var oldRestored = player.method_5854() === oldSnapshot.entity
            // Remounting is tried only when the player has no vehicle and canRestore confirms the
            // old mount is unchanged, free and has a seat for the player.
            if (!oldRestored && player.method_5854() == null && oldSnapshot.canRestore(player)) {
                val mounted = MountRecallGuard.runGuarded(session, player, oldSnapshot.entity) {
                    player.method_5873(oldSnapshot.entity, true)
                }
                oldRestored = mounted && player.method_5854() === oldSnapshot.entity
            }
            // The old mount's orientation, flags, stamina and the player's ride rotation are
            // restored only when the player actually sits on it again.
            if (oldRestored) {
                oldSnapshot.restore(player)
            }
            targetDetached && oldRestored
        } catch (exception: Exception) {
            // Even after an exception, a player still on the target keeps the target preserved.
            if (player.method_5854() === target) {
                session.preserveTargetOnFailure()
            }
            CobblemonRidersCall.LOGGER.error(
                "Rider's Call mount rollback failed for player {} and request {}",
                session.playerUuid,
                session.requestId,
                exception,
            )
            false
        }
    }

    /**
     * Single Boolean check of every fact the commit relies on, re-read from live state: session
     * ownership, the player, the party slot, the Pokémon–entity links, level registration, the
     * controlling passenger, the seat, busy states, the environment style and the riding context.
     * It reruns environment classification on every call, and commit calls it after each mutating
     * step.
     */
    private fun verifyMounted(
        player: class_3222,
        session: RideCallSession,
        pokemon: Pokemon,
        target: PokemonEntity,
    ): Boolean =
        RideCallSessionManager.owns(session) &&
            player.method_5805() &&
            !player.method_31481() &&
            !player.method_14208() &&
            player.method_37908().method_27983() == session.originLevel &&
            player.method_5854() === target &&
            player.party()[session.selectedSlot] === pokemon &&
            pokemon.uuid == session.targetPokemonUuid &&
            pokemon.ownerUUID == player.method_5667() &&
            pokemon.state is SentOutState &&
            pokemon.entity === target &&
            target.method_5667() == session.targetEntityUuid &&
            target.pokemon === pokemon &&
            target.method_6139() == player.method_5667() &&
            target.method_37908() === player.method_37908() &&
            player.method_51469().method_8469(target.method_5628()) === target &&
            player.method_51469().method_14190(target.method_5667()) === target &&
            target.method_5805() &&
            !target.method_31481() &&
            target.method_5642() === player &&
            target.method_5685().any { it === player } &&
            target.getSeatForPassenger(player)?.let { seat -> target.seats.contains(seat) } == true &&
            dynamicMountRejection(player, pokemon, target) == null &&
            session.expectedStyle?.let { style ->
                (EnvironmentClassifier.classify(player, session.config.airSupportScanDistance)
                    as? EnvironmentClassification.Allowed)?.style == style &&
                    MountContextGate.check(target, style) == MountContextReadiness.Ready
            } == true

    /**
     * Returns the first matching rejection in this order, or null when none applies. For example,
     * a player in battle with a fainted Pokémon gets PLAYER_IN_BATTLE, not FAINTED_OR_BUSY.
     */
    private fun dynamicMountRejection(
        player: class_3222,
        pokemon: Pokemon,
        target: PokemonEntity,
    ): RidersCallResult? = when {
        player.isInBattle() -> RidersCallResult.PLAYER_IN_BATTLE
        pokemon.isFainted() || pokemon.tetheringId != null -> RidersCallResult.FAINTED_OR_BUSY
        // A non-finite scale or configured minimum is rejected outright. For example, an effective
        // scale of 0.5 against a minimum of 1.0 gives NOT_RIDEABLE.
        !pokemon.effectiveScale.isFinite() ||
            !Cobblemon.config.minimumRidingScale.isFinite() ||
            pokemon.effectiveScale < Cobblemon.config.minimumRidingScale -> RidersCallResult.NOT_RIDEABLE
        // The same busy-state set that validatePreviousMount applies to the old mount.
        target.isEvolving || target.isBattling || target.isBusy ||
            target.beamMode != 0 || target.phasingTargetId != -1 ||
            target.platform != PlatformType.NONE || target.tethering != null -> {
            RidersCallResult.FAINTED_OR_BUSY
        }
        // Party busyness is checked last, so any entity-level busy state takes precedence.
        player.isPartyBusy() -> RidersCallResult.PARTY_BUSY
        else -> null
    }

    /**
     * Returns which orientation path succeeded, or null when neither could be applied. The free-3D
     * path needs both the target pose and the passenger pose to apply. When either fails, it falls
     * back to yaw initialization.
     */
    private fun initializeTargetOrientation(
        target: PokemonEntity,
        player: class_3222,
        style: RidingStyle,
        fallbackYaw: Float,
        inheritedPose: Free3dMountPoseSync?,
    ): AppliedTargetOrientation? {
        if (inheritedPose != null &&
            MountHandoffSupport.applyFree3dPose(target, style, inheritedPose) &&
            MountHandoffSupport.applyPassengerFree3dPose(player, inheritedPose)
        ) {
            return AppliedTargetOrientation(free3d = true)
        }
        if (!MountHandoffSupport.initializeOrientation(target, style, fallbackYaw)) return null
        return AppliedTargetOrientation(free3d = false)
    }

    /**
     * Transfers momentum to the freshly oriented target and returns the handoff record the session
     * stores. Missing style, controller or context, or a style change, throws via error(). Callers
     * catch this and treat it as a failed commit.
     */
    private fun applyInheritedMomentum(
        target: PokemonEntity,
        player: class_3222,
        session: RideCallSession,
        momentum: class_243,
        appliedOrientation: AppliedTargetOrientation,
        sourceWasAir: Boolean,
    ): CommittedMountHandoff {
        val expectedStyle = session.expectedStyle
            ?: error("Rider's Call mount style disappeared during commit")
        val controller = target.ridingController
            ?: error("Rider's Call target riding controller disappeared during commit")
        val context = controller.context
            ?: error("Rider's Call target riding context disappeared during commit")
        if (context.style != expectedStyle) {
            error("Rider's Call target riding style changed during commit")
        }
        // The yaw is re-applied from the target's current yaw, and the value returned becomes the
        // authoritative yaw for both the world-to-local conversion and the handoff record.
        val authoritativeYaw = MountHandoffSupport.applyYaw(target, target.method_36454())
        // The free-3D pose is captured again only when that path was used; a null capture at this
        // point throws.
        val authoritativeFree3dPose = if (appliedOrientation.free3d) {
            MountHandoffSupport.captureFree3dPose(target, player)
                ?: error("Rider's Call target free-3D pose changed during commit")
        } else null
        // Non-finite momentum becomes zero here. A takeoff into AIR from a non-air source is given
        // a minimum upward speed.
        val inheritedMomentum = stabilizeAirTakeoffMomentum(
            expectedStyle = expectedStyle,
            momentum = momentum,
            sourceWasAir = sourceWasAir,
        )
        // The same world velocity is expressed in the target's local frame using the authoritative
        // yaw, so both seeds describe one motion.
        val inheritedRidingVelocity = MountHandoffSupport.worldToLocal(
            entity = target,
            worldVelocity = inheritedMomentum,
            rawYaw = authoritativeYaw,
        )
        // The entity velocity and the riding-state velocity are both seeded from the same
        // momentum, and both are recorded in the handoff.
        target.method_18799(inheritedMomentum)
        MountHandoffSupport.seedRideVelocity(target, inheritedRidingVelocity, inheritedMomentum)
        return CommittedMountHandoff(
            entityUuid = target.method_5667(),
            style = expectedStyle,
            yaw = authoritativeYaw,
            worldVelocity = inheritedMomentum,
            localRideVelocity = inheritedRidingVelocity,
            free3dPose = authoritativeFree3dPose,
        )
    }

    /**
     * Pushes the session's most recent input intent onto the player right after a successful
     * mount. A positive vertical value sets the first flag, a negative one the second, and zero
     * sets neither.
     */
    private fun prewarmLatestInput(player: class_3222, session: RideCallSession) {
        val input = session.latestInputIntent()
        player.method_14218(input.strafe.toFloat(), input.forward.toFloat(), input.vertical > 0, input.vertical < 0)
        player.method_5728(input.sprinting)
    }

    /**
     * Cleans the riding-state velocity of an already-mounted target. Returns true when there is no
     * riding state or the value is acceptable. An unacceptable value is reset to the zero vector
     * and returns false.
     */
    private fun sanitizeMountedRideVelocity(target: PokemonEntity): Boolean {
        val state = target.ridingController?.context?.state ?: return true
        val velocity = state.rideVelocity.get()
        val sanitized = CinematicHomingController.sanitizeMountMotionValue(velocity)
        if (sanitized == null) {
            state.rideVelocity.set(class_243.field_1353, true)
            return false
        }
        // The identity check skips the write when the sanitiser returned the same instance,
        // meaning the value was already acceptable.
        if (sanitized !== velocity) state.rideVelocity.set(sanitized, true)
        return true
    }

    /**
     * Maps the currently detected style to the matching wrong-environment result; the when covers
     * all three styles.
     */
    private fun wrongEnvironmentResult(style: RidingStyle): RidersCallResult = when (style) {
        RidingStyle.LAND -> RidersCallResult.WRONG_ENVIRONMENT_LAND
        RidingStyle.LIQUID -> RidersCallResult.WRONG_ENVIRONMENT_LIQUID
        RidingStyle.AIR -> RidersCallResult.WRONG_ENVIRONMENT_AIR
    }

    /**
     * NaN and infinity both fail abs(x) <= Double.MAX_VALUE, so a vector with any such component
     * becomes the zero vector as a whole.
     */
    private fun finiteVectorOrZero(vector: class_243): class_243 = if (
        abs(vector.field_1352) <= Double.MAX_VALUE &&
        abs(vector.field_1351) <= Double.MAX_VALUE &&
        abs(vector.field_1350) <= Double.MAX_VALUE
    ) {
        vector
    } else {
        class_243.field_1353
    }

    /**
     * True only when the riding behaviour currently reports the given style. A missing controller,
     * context or behaviour, or an exception from the behaviour, yields false.
     */
    private fun hasActualRidingStyle(entity: PokemonEntity, expectedStyle: RidingStyle): Boolean {
        val controller = entity.ridingController ?: return false
        val context = controller.context ?: return false
        val behaviour = controller.behaviour ?: return false
        return runCatching {
            behaviour.getRidingStyle(context.settings, context.state) == expectedStyle
        }.getOrDefault(false)
    }

    /**
     * For a takeoff into AIR from a non-air source, raises the vertical component to at least
     * AIR_TAKEOFF_VERTICAL_SPEED and keeps the horizontal part. For example, (0.4, -0.3, 0)
     * becomes (0.4, 0.1, 0); an upward speed of 0.5 is kept.
     */
    private fun stabilizeAirTakeoffMomentum(
        expectedStyle: RidingStyle,
        momentum: class_243,
        sourceWasAir: Boolean,
    ): class_243 {
        val finiteMomentum = finiteVectorOrZero(momentum)
        if (expectedStyle != RidingStyle.AIR || sourceWasAir) return finiteMomentum
        return class_243(
            finiteMomentum.field_1352,
            max(AIR_TAKEOFF_VERTICAL_SPEED, finiteMomentum.field_1351),
            finiteMomentum.field_1350,
        )
    }

    /**
     * A NaN or infinite stamina is captured as 1 so restoring a snapshot never writes a non-finite
     * value.
     */
    private fun finiteStaminaOrDefault(value: Float): Float =
        if (abs(value) <= Float.MAX_VALUE) value else 1F

    /**
     * Limits inherited momentum by horizontal magnitude and by vertical speed. When
     * inheritMomentum is off, the result is zero. Non-finite limits fall back to the defaults, and
     * finite ones are clamped to the hard bounds.
     */
    private fun clipInheritedMomentum(vector: class_243, config: RidersCallConfig): class_243 {
        if (!config.inheritMomentum) {
            return class_243.field_1353
        }
        val sanitized = finiteVectorOrZero(vector)
        val maximumHorizontalSpeed = config.maxInheritedHorizontalSpeed
            .takeIf { abs(it) <= Double.MAX_VALUE }
            ?.coerceIn(RidersCallConfig.MIN_INHERITED_HORIZONTAL_SPEED, RidersCallConfig.HARD_MAX_INHERITED_HORIZONTAL_SPEED)
            ?: RidersCallConfig.DEFAULT.maxInheritedHorizontalSpeed
        val maximumVerticalSpeed = config.maxInheritedVerticalSpeed
            .takeIf { abs(it) <= Double.MAX_VALUE }
            ?.coerceIn(RidersCallConfig.MIN_INHERITED_VERTICAL_SPEED, RidersCallConfig.HARD_MAX_INHERITED_VERTICAL_SPEED)
            ?: RidersCallConfig.DEFAULT.maxInheritedVerticalSpeed
        // Dividing by the larger absolute component makes one unit component ±1, so hypot stays in
        // a safe range even for very large inputs.
        val horizontalMaximum = maxOf(abs(sanitized.field_1352), abs(sanitized.field_1350))
        val horizontalX: Double
        val horizontalZ: Double
        if (horizontalMaximum == 0.0) {
            horizontalX = 0.0
            horizontalZ = 0.0
        } else {
            // For example, x=3 and z=4 give unit components 0.75 and 1 and a unit magnitude of
            // 1.25.
            val unitX = sanitized.field_1352 / horizontalMaximum
            val unitZ = sanitized.field_1350 / horizontalMaximum
            val unitMagnitude = hypot(unitX, unitZ)
            // Equivalent to comparing the true horizontal magnitude with the limit. With a limit
            // of 2.5, 4 > 2.5/1.25 = 2, so the scale is 2 and the result is (1.5, 2), whose
            // magnitude is exactly 2.5.
            if (horizontalMaximum > maximumHorizontalSpeed / unitMagnitude) {
                val scale = maximumHorizontalSpeed / unitMagnitude
                horizontalX = unitX * scale
                horizontalZ = unitZ * scale
            } else {
                horizontalX = sanitized.field_1352
                horizontalZ = sanitized.field_1350
            }
        }
        // The vertical component is clamped on its own, so the horizontal direction is kept while
        // each axis group has its own limit.
        return class_243(
            horizontalX,
            sanitized.field_1351.coerceIn(-maximumVerticalSpeed, maximumVerticalSpeed),
            horizontalZ,
        )
    }

    /**
     * Returns the first finite value among primary and the fallbacks, passed through
     * class_3532.method_15393, or 0 when all of them are NaN or infinite.
     */
    private fun wrappedFinite(primary: Float, vararg fallback: Float): Float {
        if (abs(primary) <= Float.MAX_VALUE) return class_3532.method_15393(primary)
        for (value in fallback) {
            if (abs(value) <= Float.MAX_VALUE) return class_3532.method_15393(value)
        }
        return 0F
    }

    /**
     * Writes the current and previous yaw, body yaw, head yaw and pitch together, so both the
     * current and previous values match the snapshot after a restore.
     */
    private fun applyOrientation(entity: PokemonEntity, orientation: OrientationSnapshot) {
        entity.method_36456(orientation.yaw)
        entity.field_5982 = orientation.previousYaw
        entity.field_6283 = orientation.bodyYaw
        entity.field_6220 = orientation.previousBodyYaw
        entity.field_6241 = orientation.headYaw
        entity.field_6259 = orientation.previousHeadYaw
        entity.method_36457(orientation.pitch)
        entity.field_6004 = orientation.previousPitch
    }

    /**
     * Orientation values of an entity, captured so they are always finite.
     */
    private data class OrientationSnapshot(
        val yaw: Float,
        val previousYaw: Float,
        val bodyYaw: Float,
        val previousBodyYaw: Float,
        val headYaw: Float,
        val previousHeadYaw: Float,
        val pitch: Float,
        val previousPitch: Float,
    ) {
        companion object {
            fun capture(entity: PokemonEntity): OrientationSnapshot {
                // Each angle falls back to related angles. A non-finite yaw uses the body yaw,
                // then the head yaw. Head yaw falls back to body yaw, then to yaw. Each previous
                // value falls back to its current value. Pitch has no fallback and becomes 0.
                val yaw = wrappedFinite(entity.method_36454(), entity.field_6283, entity.field_6241)
                val bodyYaw = wrappedFinite(entity.field_6283, yaw)
                val headYaw = wrappedFinite(entity.field_6241, bodyYaw, yaw)
                return OrientationSnapshot(
                    yaw = yaw,
                    previousYaw = wrappedFinite(entity.field_5982, yaw),
                    bodyYaw = bodyYaw,
                    previousBodyYaw = wrappedFinite(entity.field_6220, bodyYaw),
                    headYaw = headYaw,
                    previousHeadYaw = wrappedFinite(entity.field_6259, headYaw),
                    pitch = wrappedFinite(entity.method_36455()),
                    previousPitch = wrappedFinite(entity.field_6004, entity.method_36455()),
                )
            }
        }
    }

    /**
     * Copy of an entity's orientation controller: its active flag and, when present, its matrix.
     */
    private data class OrientationControllerSnapshot(
        val active: Boolean,
        val orientation: Matrix3f?,
    ) {
        /**
         * The controller is reset first. When a matrix was captured, the controller is activated
         * around writing a copy of it. The captured active flag is always set last.
         */
        fun restore(entity: PokemonEntity) {
            val controller = (entity as OrientationControllable).orientationController
            controller.reset()
            if (orientation != null) {
                controller.isActive = true
                controller.updateOrientation { Matrix3f(orientation) }
            }
            controller.isActive = active
        }

        companion object {
            /**
             * The matrix is copied with the JOML copy constructor, so later changes to the
             * controller's matrix do not alter the snapshot.
             */
            fun capture(entity: PokemonEntity): OrientationControllerSnapshot {
                val controller = (entity as OrientationControllable).orientationController
                return OrientationControllerSnapshot(
                    active = controller.isActive,
                    orientation = controller.orientation?.let { Matrix3f(it) },
                )
            }
        }
    }

    /**
     * The player's two ride rotation angles as seen through the RidePassenger interface; each
     * non-finite angle is captured as 0.
     */
    private data class RidePassengerRotationSnapshot(
        val rideXRot: Float,
        val rideYRot: Float,
    ) {
        fun restore(player: class_3222) {
            val passenger = player as RidePassenger
            passenger.`cobblemon$setRideXRot`(rideXRot)
            passenger.`cobblemon$setRideYRot`(rideYRot)
        }

        companion object {
            fun capture(player: class_3222): RidePassengerRotationSnapshot {
                val passenger = player as RidePassenger
                return RidePassengerRotationSnapshot(
                    rideXRot = passenger.`cobblemon$getRideXRot`().takeIf {
                        abs(it) <= Float.MAX_VALUE
                    }?.let { class_3532.method_15393(it) } ?: 0F,
                    rideYRot = passenger.`cobblemon$getRideYRot`().takeIf {
                        abs(it) <= Float.MAX_VALUE
                    }?.let { class_3532.method_15393(it) } ?: 0F,
                )
            }
        }
    }

    /**
     * Everything on the target that commit may change: orientation, orientation controller, spawn
     * direction, velocity, the riding state and its velocity, and three stamina values. Non-finite
     * values are replaced while capturing.
     */
    private data class TargetSnapshot(
        val pokemon: Pokemon,
        val orientation: OrientationSnapshot,
        val orientationController: OrientationControllerSnapshot,
        val spawnDirection: Float,
        val deltaMovement: class_243,
        val state: RidingBehaviourState?,
        val ridingVelocity: MountHandoffSupport.RidingVelocitySnapshot?,
        val stateStamina: Float?,
        val pokemonRideStamina: Float,
        val entityRideStamina: Float,
    ) {
        fun restore(target: PokemonEntity) {
            // Restoring is skipped when the entity no longer carries the same Pokémon instance, so
            // values are never written onto a different Pokémon.
            if (target.pokemon !== pokemon) return
            orientationController.restore(target)
            applyOrientation(target, orientation)
            target.method_5841().method_12778(PokemonEntity.SPAWN_DIRECTION, spawnDirection)
            target.method_18799(deltaMovement)
            pokemon.rideStamina = pokemonRideStamina
            target.method_5841().method_12778(PokemonEntity.RIDE_STAMINA, entityRideStamina)
            // The state is read before the riding velocity is restored. Stamina is written back
            // only if the riding state is the same instance that was captured, so a replacement
            // state keeps its own stamina.
            val currentState = target.ridingController?.context?.state
            ridingVelocity?.restore(target)
            if (state != null && currentState === state) {
                stateStamina?.let { state.stamina.set(it, true) }
            }
        }

        companion object {
            /**
             * Spawn direction falls back to body yaw and then yaw when it is non-finite.
             */
            fun capture(target: PokemonEntity): TargetSnapshot =
                TargetSnapshot(
                    pokemon = target.pokemon,
                    orientation = OrientationSnapshot.capture(target),
                    orientationController = OrientationControllerSnapshot.capture(target),
                    spawnDirection = target.method_5841().method_12789(PokemonEntity.SPAWN_DIRECTION)
                        .let { wrappedFinite(it, target.field_6283, target.method_36454()) },
                    deltaMovement = finiteVectorOrZero(target.method_18798()),
                    state = target.ridingController?.context?.state,
                    ridingVelocity = MountHandoffSupport.captureRidingVelocity(target),
                    stateStamina = target.ridingController?.context?.state?.stamina
                        ?.let { finiteStaminaOrDefault(it.get()) },
                    pokemonRideStamina = finiteStaminaOrDefault(target.pokemon.rideStamina),
                    entityRideStamina = finiteStaminaOrDefault(
                        target.method_5841().method_12789(PokemonEntity.RIDE_STAMINA)
                    ),
                )
        }
    }

    /**
     * Captured state of the Pokémon the player rode before the call. It supports two outcomes:
     * putting the player back on that Pokémon during rollback, or recalling it with an animation
     * after a successful swap. It also carries the clipped ride momentum, free-3D pose and
     * passenger rotation that are passed to the new mount.
     */
    private data class OldMountSnapshot(
        val entity: PokemonEntity,
        val pokemon: Pokemon,
        val originalSentOutState: SentOutState,
        val originalOrientation: OrientationSnapshot,
        val originalOrientationController: OrientationControllerSnapshot,
        val originalDeltaMovement: class_243,
        val originalBeamMode: Int,
        val originalPhasingTargetId: Int,
        val originalNoPhysics: Boolean,
        val originalNoGravity: Boolean,
        val originalFallDistance: Float,
        val sourceWasAir: Boolean,
        val originalState: RidingBehaviourState?,
        val originalRidingVelocity: MountHandoffSupport.RidingVelocitySnapshot?,
        val originalStateStamina: Float?,
        val originalPokemonRideStamina: Float,
        val originalEntityRideStamina: Float,
        val inheritedMomentum: class_243,
        val free3dPose: Free3dMountPoseSync?,
        val passengerRotation: RidePassengerRotationSnapshot,
    ) {
        /**
         * True only when the Pokémon is inactive, has no entity, the entity is removed, and a
         * server level no longer resolves its UUID to this instance; a non-server level skips the
         * UUID check.
         */
        fun isGone(): Boolean {
            val level = entity.method_37908()
            return pokemon.state is InactivePokemonState &&
                pokemon.entity == null &&
                entity.method_31481() &&
                (level !is class_3218 ||
                    level.method_14190(entity.method_5667()) !== entity)
        }

        /**
         * Stops navigation, clears velocity and zeroes fall distance so the recall animation
         * begins from rest.
         */
        fun freezeForAnimatedRecall() {
            entity.navigation.method_6340()
            entity.method_18799(class_243.field_1353)
            entity.field_6017 = 0F
        }

        /**
         * Checks that the same sent-out entity is still registered and owned. The recall must also
         * target this player: beamMode equal to 3, the phasing target set to the player's id, both
         * physics flags set, and no passengers.
         */
        fun isRecallAnimationStarted(player: class_3222): Boolean {
            val level = player.method_51469()
            return isSameSentOutEntity() &&
                entity.method_37908() === level &&
                level.method_8469(entity.method_5628()) === entity &&
                level.method_14190(entity.method_5667()) === entity &&
                entity.method_6139() == player.method_5667() &&
                entity.beamMode == 3 &&
                entity.phasingTargetId == player.method_5628() &&
                entity.field_5960 &&
                entity.method_5740() &&
                entity.method_5685().isEmpty()
        }

        /**
         * Reacts to the completion of the recall future. If the recall ends with the same entity
         * still active and still in the recall beam state aimed at this caller, the flags captured
         * before the recall are restored instead of forcing removal. An exceptional completion is
         * only logged.
         */
        fun observeAnimatedRecall(
            future: CompletableFuture<Pokemon>,
            player: class_3222,
            session: RideCallSession,
        ) {
            // Server, caller id and session identifiers are read now, so the callback does not
            // depend on the player or session objects later.
            val server = player.field_13995
            val callerId = player.method_5628()
            val ownerUuid = session.playerUuid
            val requestId = session.requestId
            // The completion may run on any thread, so the checks and the restore are posted to
            // the server with execute.
            future.whenComplete { _, exception ->
                server.execute {
                    val removed = runCatching { isGone() }.getOrDefault(false)
                    val sameActiveEntity = runCatching {
                        isSameSentOutEntity()
                    }.getOrDefault(false)
                    // The check compares with callerId captured earlier rather than reading the
                    // player again, because the player may have changed by then.
                    if (!removed && sameActiveEntity &&
                        entity.beamMode == 3 && entity.phasingTargetId == callerId
                    ) {
                        restoreAfterAnimatedRecallCancellation()
                        CobblemonRidersCall.LOGGER.warn(
                            "Rider's Call old mount recall animation completed without removing the exact Pokemon for player {} and request {}; restored the retained entity without forcing recall",
                            ownerUuid,
                            requestId,
                        )
                    }
                    if (exception != null) {
                        CobblemonRidersCall.LOGGER.warn(
                            "Rider's Call old mount recall animation completed exceptionally for player {} and request {}",
                            ownerUuid,
                            requestId,
                            exception,
                        )
                    }
                }
            }
        }

        /**
         * True while the Pokémon still holds the exact SentOutState captured earlier and that
         * state, the Pokémon and the entity all point at each other. The entity must also be
         * alive, not removed, and registered in a server level under both id and UUID.
         */
        private fun isSameSentOutEntity(): Boolean {
            val state = pokemon.state
            val level = entity.method_37908()
            return state === originalSentOutState &&
                originalSentOutState.entity === entity &&
                pokemon.entity === entity &&
                entity.pokemon === pokemon &&
                entity.method_5805() &&
                !entity.method_31481() &&
                (level !is class_3218 ||
                    (level.method_8469(entity.method_5628()) === entity &&
                        level.method_14190(entity.method_5667()) === entity))
        }

        /**
         * Restores only the recall-related fields from before the recall, after stopping movement.
         * Orientation and stamina are left as they are.
         */
        private fun restoreAfterAnimatedRecallCancellation() {
            entity.navigation.method_6340()
            entity.method_18799(class_243.field_1353)
            entity.field_6017 = 0F
            entity.phasingTargetId = originalPhasingTargetId
            entity.beamMode = originalBeamMode
            entity.field_5960 = originalNoPhysics
            entity.method_5875(originalNoGravity)
        }

        /**
         * Preconditions for remounting during rollback. The player must be free, out of battle and
         * without a vehicle. The old mount must be unchanged since capture, including its beam,
         * phasing and physics flags, not busy, with a free seat for the player and no controlling
         * passenger.
         */
        fun canRestore(player: class_3222): Boolean {
            val state = pokemon.state as? SentOutState ?: return false
            val level = player.method_51469()
            return player.method_5805() &&
                !player.method_31481() &&
                !player.method_14208() &&
                !player.isInBattle() &&
                !player.isPartyBusy() &&
                player.method_5854() == null &&
                player.party().any { it === pokemon } &&
                state === originalSentOutState &&
                pokemon.ownerUUID == player.method_5667() &&
                !pokemon.isFainted() &&
                pokemon.tetheringId == null &&
                entity.pokemon === pokemon &&
                pokemon.entity === entity &&
                state.entity === entity &&
                entity.method_6139() == player.method_5667() &&
                entity.method_37908() === level &&
                level.method_8469(entity.method_5628()) === entity &&
                level.method_14190(entity.method_5667()) === entity &&
                entity.method_5805() &&
                !entity.method_31481() &&
                entity.beamMode == originalBeamMode &&
                entity.phasingTargetId == originalPhasingTargetId &&
                entity.field_5960 == originalNoPhysics &&
                entity.method_5740() == originalNoGravity &&
                !entity.isEvolving &&
                !entity.isBattling &&
                !entity.isBusy &&
                entity.platform == PlatformType.NONE &&
                entity.tethering == null &&
                entity.hasAvailableSeatFor(player) &&
                entity.method_5642() == null
        }

        /**
         * Preconditions for starting the animated recall. The session must still record this
         * entity and Pokémon, and the player must own both and be in the origin level. The entity
         * must be in its normal state: beamMode 0, no phasing target, not busy and without
         * passengers, since the player has already moved to the new mount.
         */
        fun canRecall(player: class_3222, session: RideCallSession): Boolean {
            val state = pokemon.state as? SentOutState ?: return false
            val level = player.method_51469()
            return session.previousMountEntityUuid == entity.method_5667() &&
                session.previousMountPokemonUuid == pokemon.uuid &&
                player.party().any { it === pokemon } &&
                state === originalSentOutState &&
                pokemon.ownerUUID == player.method_5667() &&
                pokemon.getOwnerEntity() === player &&
                entity.pokemon === pokemon &&
                pokemon.entity === entity &&
                state.entity === entity &&
                entity.method_6139() == player.method_5667() &&
                entity.method_37908() === level &&
                level.method_27983() == session.originLevel &&
                level.method_8469(entity.method_5628()) === entity &&
                level.method_14190(entity.method_5667()) === entity &&
                entity.method_5805() &&
                !entity.method_31481() &&
                entity.beamMode == 0 &&
                entity.phasingTargetId == -1 &&
                !entity.isEvolving &&
                !entity.isBattling &&
                !entity.isBusy &&
                entity.platform == PlatformType.NONE &&
                entity.tethering == null &&
                entity.method_5685().isEmpty()
        }

        /**
         * Writes back every captured field, both the entity's and the player's ride rotation.
         * Stamina on the riding state is restored only if the same state instance is still
         * present.
         */
        fun restore(player: class_3222) {
            originalOrientationController.restore(entity)
            applyOrientation(entity, originalOrientation)
            entity.method_18799(originalDeltaMovement)
            entity.phasingTargetId = originalPhasingTargetId
            entity.beamMode = originalBeamMode
            entity.field_5960 = originalNoPhysics
            entity.method_5875(originalNoGravity)
            entity.field_6017 = originalFallDistance
            pokemon.rideStamina = originalPokemonRideStamina
            entity.method_5841().method_12778(PokemonEntity.RIDE_STAMINA, originalEntityRideStamina)
            val currentState = entity.ridingController?.context?.state
            originalRidingVelocity?.restore(entity)
            if (originalState != null && currentState === originalState) {
                originalStateStamina?.let { originalState.stamina.set(it, true) }
            }
            passengerRotation.restore(player)
        }

        companion object {
            /**
             * Builds the snapshot while the player still rides the entity. A missing SentOutState
             * throws via error().
             */
            fun capture(
                entity: PokemonEntity,
                session: RideCallSession,
                player: class_3222,
            ): OldMountSnapshot {
                val state = entity.ridingController?.context?.state
                val originalSentOutState = entity.pokemon.state as? SentOutState
                    ?: error("Rider's Call old mount lost its sent-out state before capture")
                // Ride momentum is taken only while the player rides, controls and is rooted on
                // this entity; otherwise it is zero, so only an intact ride's motion is inherited.
                val inheritedMomentum = if (player.method_5854() === entity &&
                    entity.method_5642() === player &&
                    player.method_5668() === entity
                ) {
                    player.method_60478()
                } else {
                    class_243.field_1353
                }
                // The inherited momentum is clipped now, so the value handed to the new mount
                // already respects the configured limits.
                return OldMountSnapshot(
                    entity = entity,
                    pokemon = entity.pokemon,
                    originalSentOutState = originalSentOutState,
                    originalOrientation = OrientationSnapshot.capture(entity),
                    originalOrientationController = OrientationControllerSnapshot.capture(entity),
                    originalDeltaMovement = finiteVectorOrZero(entity.method_18798()),
                    originalBeamMode = entity.beamMode,
                    originalPhasingTargetId = entity.phasingTargetId,
                    originalNoPhysics = entity.field_5960,
                    originalNoGravity = entity.method_5740(),
                    originalFallDistance = entity.field_6017,
                    sourceWasAir = hasActualRidingStyle(entity, RidingStyle.AIR),
                    originalState = state,
                    originalRidingVelocity = MountHandoffSupport.captureRidingVelocity(entity),
                    originalStateStamina = state?.stamina?.let { finiteStaminaOrDefault(it.get()) },
                    originalPokemonRideStamina = finiteStaminaOrDefault(entity.pokemon.rideStamina),
                    originalEntityRideStamina = finiteStaminaOrDefault(
                        entity.method_5841().method_12789(PokemonEntity.RIDE_STAMINA)
                    ),
                    inheritedMomentum = clipInheritedMomentum(inheritedMomentum, session.config),
                    free3dPose = MountHandoffSupport.captureFree3dPose(entity, player),
                    passengerRotation = RidePassengerRotationSnapshot.capture(player),
                )
            }
        }
    }

    /**
     * Records whether the free-3D pose path was used; applyInheritedMomentum then captures the
     * pose again for the handoff only in that case.
     */
    private data class AppliedTargetOrientation(
        val free3d: Boolean,
    )

    /**
     * Result of validatePreviousMount: either the old mount to recall (null when none) or a
     * rejection reason.
     */
    private sealed interface PreviousMountCheck {
        data class Allowed(val entity: PokemonEntity?) : PreviousMountCheck
        data class Rejected(val result: RidersCallResult) : PreviousMountCheck
    }

    /**
     * Result of validateFacts. Ready carries the verified Pokémon and target, the optional old
     * mount, which path applies, and the player's clipped momentum for the case with no old mount.
     */
    private sealed interface MountFacts {
        data object WaitingForContext : MountFacts
        data class Ready(
            val pokemon: Pokemon,
            val target: PokemonEntity,
            val oldMount: PokemonEntity?,
            val alreadyMounted: Boolean,
            val unmountedMomentum: class_243?,
        ) : MountFacts

        data class Rejected(val result: RidersCallResult) : MountFacts
    }

    /**
     * Minimum upward speed given when taking off into AIR from a non-air source, in the same units
     * as entity velocity.
     */
    private const val AIR_TAKEOFF_VERTICAL_SPEED = 0.1
}
