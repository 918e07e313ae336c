/*
 * Tracks one player's ride-call request as a guarded state machine. Every mutator first checks the
 * current phase, the terminal flag and any one-shot flags, and returns false instead of changing
 * state when they do not match. The checks imply two paths: a spawned target (claimSendOut,
 * bindSpawnCandidate, claimPost, markPostPublished in SPAWNING) or an existing one (bindExisting
 * in ACQUIRING_EXISTING). Both lead on to chasing, homing, and a committed mount handoff.
 * claimTerminal ends every path once by forcing ABORTING. Terminal requests raised inside a mount
 * or cleanup critical section are parked as a DeferredTerminal until the section exits.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.solromex.cobblemonriderscall.config.RidersCallConfig
import com.solromex.cobblemonriderscall.network.RideInputIntent
import com.solromex.cobblemonriderscall.network.RidersCallResult
import java.util.UUID
import net.minecraft.class_1937
import net.minecraft.class_243
import net.minecraft.class_5321

/**
 * startedAtTick, deadlineTick, config and the previous-mount UUIDs are only stored here; nothing
 * in this class reads them.
 */
internal class RideCallSession(
    val playerUuid: UUID,
    val requestId: Long,
    val selectedSlot: Int,
    val targetPokemonUuid: UUID,
    val originLevel: class_5321<class_1937>,
    val startedAtTick: Long,
    val deadlineTick: Long,
    val config: RidersCallConfig,
    val previousMountEntityUuid: UUID?,
    val previousMountPokemonUuid: UUID?
) {
    /** Identity token unique to this session's chase. */
    val chaseToken = Any()
    /**
     * Set once by setExpectedStyle during VALIDATING, and afterwards replaced only by
     * updateExpectedStyle while CHASING.
     */
    var expectedStyle: RidingStyle? = null
        private set
    /**
     * Changes only through transition, claimTerminal and completeTerminal; it starts at
     * VALIDATING.
     */
    var phase: RideCallPhase = RideCallPhase.VALIDATING
        private set
    var targetEntityUuid: UUID? = null
        private set
    var targetProvenance: TargetProvenance? = null
        private set
    /**
     * Set by bindSpawnCandidate. releaseUncommittedCandidate does not clear it, so it keeps the
     * last bound candidate.
     */
    private var spawnCandidateIdentity: SpawnCandidateIdentity? = null
    private var latestIntent = RideInputIntent.NONE
    /**
     * Starts at -1 so that a first intent with sequence 0 is accepted.
     */
    private var latestIntentSequence = -1
    private var latestIntentServerTick: Long? = null
    private var committedMountHandoff: CommittedMountHandoff? = null
    var shoulderRecalledBySession = false
        private set
    var lastRetargetTick: Long? = null
        private set
    var lastChaseStyle: RidingStyle? = null
        private set
    var lastChaseMediumSignature: Int? = null
        private set
    /**
     * The three coordinates are always written together by recordChaseTarget, so lastChaseTarget
     * sees either none or all of them.
     */
    private var lastChaseTargetX: Double? = null
    private var lastChaseTargetY: Double? = null
    private var lastChaseTargetZ: Double? = null
    private var sendOutClaimed = false
    private var postClaimed = false
    private var postPublished = false
    /**
     * Moves NOT_STARTED to IN_PROGRESS to SUCCEEDED or FAILED, and FAILED can still become
     * SUCCEEDED through reproveFailedTargetCleanup.
     */
    private var cleanupStatus = TargetCleanupStatus.NOT_STARTED
    private var terminalClaimed = false
    /**
     * Both depths only ever hold 0 or 1; a second enter returns false rather than nesting.
     */
    private var mountCriticalDepth = 0
    private var cleanupCriticalDepth = 0
    /**
     * Holds only the first terminal requested while a critical section is active; later requests
     * leave it unchanged.
     */
    private var deferredTerminal: DeferredTerminal? = null
    private var targetPreservedAfterFailure = false
    private var completedHomingEntityUuid: UUID? = null

    /**
     * Succeeds once per session, and only before the phase leaves VALIDATING.
     */
    fun setExpectedStyle(style: RidingStyle): Boolean {
        if (phase != RideCallPhase.VALIDATING || expectedStyle != null) return false
        expectedStyle = style
        return true
    }

    /** Replaces the expected style only while chasing and before a terminal has been claimed. */
    fun updateExpectedStyle(style: RidingStyle): Boolean {
        if (terminalClaimed || phase != RideCallPhase.CHASING || expectedStyle == null) return false
        expectedStyle = style
        return true
    }

    fun recordChaseTarget(
        now: Long,
        position: class_243,
        style: RidingStyle,
        mediumSignature: Int
    ): Boolean {
        // Chase targets are only recorded while chasing, before any terminal claim, and only for finite positions.
        if (terminalClaimed || phase != RideCallPhase.CHASING
            || !position.isFinite()) return false
        // Each accepted call overwrites all previous chase values; nothing here compares the old
        // target with the new one.
        lastRetargetTick = now
        lastChaseStyle = style
        lastChaseMediumSignature = mediumSignature
        lastChaseTargetX = position.field_1352
        lastChaseTargetY = position.field_1351
        lastChaseTargetZ = position.field_1350
        return true
    }

    /**
     * Returns null until the first recorded chase target; the inner return null exits the whole
     * function, not just the lambda.
     */
    fun lastChaseTarget(): class_243? = lastChaseTargetX?.let { x ->
        class_243(x, lastChaseTargetY ?: return null, lastChaseTargetZ ?: return null)
    }

    /** Records homing completion once, for the current target, while still chasing. */
    fun markHomingCompleted(entityUuid: UUID): Boolean {
        // completedHomingEntityUuid is never reset, so homing can be marked at most once per
        // session.
        if (terminalClaimed || phase != RideCallPhase.CHASING || targetEntityUuid != entityUuid
            || completedHomingEntityUuid != null) return false
        completedHomingEntityUuid = entityUuid
        return true
    }

    /**
     * This stays false while still CHASING, even after markHomingCompleted; it turns true only
     * once the phase has moved to MOUNTING or COMMITTING.
     */
    fun hasCompletedHomingFor(entityUuid: UUID): Boolean = !terminalClaimed
        && (phase == RideCallPhase.MOUNTING || phase == RideCallPhase.COMMITTING)
        && targetEntityUuid == entityUuid
        && completedHomingEntityUuid == entityUuid

    /**
     * Works as a compare-and-set, e.g. a repeated transition(SPAWNING, CHASING) fails once the
     * phase is already CHASING, and every transition fails after claimTerminal.
     */
    fun transition(expected: RideCallPhase, next: RideCallPhase): Boolean {
        if (terminalClaimed || phase != expected) return false
        phase = next
        return true
    }

    /**
     * The send-out can be claimed only once, and only in SPAWNING.
     */
    fun claimSendOut(): Boolean {
        if (terminalClaimed || phase != RideCallPhase.SPAWNING || sendOutClaimed) return false
        sendOutClaimed = true
        return true
    }

    /** Binds a freshly spawned entity of this session's Pokemon in the origin level as the target. */
    fun bindSpawnCandidate(
        dimension: class_5321<class_1937>,
        entityId: Int,
        entityUuid: UUID,
        pokemonUuid: UUID,
        provenance: TargetProvenance
    ): Boolean {
        // Rejects EXISTING provenance, a second binding, a negative entity id, a different Pokemon
        // and any level other than originLevel.
        if (terminalClaimed || phase != RideCallPhase.SPAWNING || !sendOutClaimed
            || provenance == TargetProvenance.EXISTING
            || targetEntityUuid != null || entityId < 0 || pokemonUuid != targetPokemonUuid
            || dimension != originLevel
        ) return false
        targetEntityUuid = entityUuid
        targetProvenance = provenance
        // A new candidate starts without a tombstone requirement; markSpawnMayHaveEnteredWorld
        // sets it later.
        spawnCandidateIdentity = SpawnCandidateIdentity(dimension, entityId, entityUuid, pokemonUuid, false)
        return true
    }

    /** Marks the bound spawn candidate as needing a client tombstone when it is removed. */
    fun markSpawnMayHaveEnteredWorld(entityUuid: UUID): Boolean {
        if (terminalClaimed || phase != RideCallPhase.SPAWNING || targetEntityUuid != entityUuid) {
            return false
        }
        val candidate = spawnCandidateIdentity ?: return false
        if (candidate.entityUuid != entityUuid) return false
        // Repeated marking of the same candidate is accepted without copying again.
        if (candidate.requiresClientTombstone) return true
        spawnCandidateIdentity = candidate.copy(requiresClientTombstone = true)
        return true
    }

    fun spawnCandidateIdentity(): SpawnCandidateIdentity? = spawnCandidateIdentity

    fun bindExisting(entityUuid: UUID): Boolean {
        // The existing-entity path binds only from ACQUIRING_EXISTING and never records a spawn
        // candidate identity.
        if (terminalClaimed || phase != RideCallPhase.ACQUIRING_EXISTING || targetEntityUuid != null) return false
        targetEntityUuid = entityUuid
        targetProvenance = TargetProvenance.EXISTING
        return true
    }

    fun markShoulderRecalled(): Boolean {
        // Records at most once, during SPAWNING, that this session recalled the shoulder Pokemon.
        if (terminalClaimed || phase != RideCallPhase.SPAWNING || shoulderRecalledBySession) return false
        shoulderRecalledBySession = true
        return true
    }

    /** Claims the post step once, for a bound target that was not an existing entity. */
    fun claimPost(): Boolean {
        // sendOutClaimed is required, so the post step cannot be claimed before the send-out.
        if (terminalClaimed || phase != RideCallPhase.SPAWNING || !sendOutClaimed || postClaimed) return false
        if (targetEntityUuid == null || targetProvenance == TargetProvenance.EXISTING) return false
        postClaimed = true
        return true
    }

    /** Marks a claimed post as published, at most once. */
    fun markPostPublished(): Boolean {
        // Requires claimPost to have succeeded first, which keeps the order claim then publish.
        if (terminalClaimed || phase != RideCallPhase.SPAWNING || !postClaimed || postPublished) return false
        postPublished = true
        return true
    }

    fun hasPublishedPost(): Boolean = postPublished

    /** Releases a spawned candidate only while its post is still unclaimed. */
    fun releaseUncommittedCandidate(entityUuid: UUID): Boolean {
        // After a release the target is null while sendOutClaimed stays true, so
        // bindSpawnCandidate can bind a new candidate in the same SPAWNING phase.
        if (terminalClaimed || phase != RideCallPhase.SPAWNING || postClaimed) return false
        if (targetEntityUuid != entityUuid || targetProvenance == TargetProvenance.EXISTING) return false
        targetEntityUuid = null
        targetProvenance = null
        return true
    }

    fun beginTargetCleanup(): Boolean {
        // Has no phase or terminal check, so cleanup can start after claimTerminal; it never
        // starts for an EXISTING target and starts at most once.
        if (cleanupStatus != TargetCleanupStatus.NOT_STARTED || targetEntityUuid == null ||
            targetProvenance == TargetProvenance.EXISTING
        ) return false
        cleanupStatus = TargetCleanupStatus.IN_PROGRESS
        return true
    }

    fun finishTargetCleanup(succeeded: Boolean) {
        // Throws if cleanup was never begun or has already finished.
        if (cleanupStatus != TargetCleanupStatus.IN_PROGRESS) {
            throw IllegalStateException("Rider's Call target cleanup was not in progress")
        }
        cleanupStatus = if (succeeded) TargetCleanupStatus.SUCCEEDED else TargetCleanupStatus.FAILED
    }

    /**
     * Null means cleanup never started; a cleanup still in progress reports false, the same as a
     * failed one.
     */
    fun targetCleanupResult(): Boolean? = when (cleanupStatus) {
        TargetCleanupStatus.NOT_STARTED -> null
        TargetCleanupStatus.IN_PROGRESS, TargetCleanupStatus.FAILED -> false
        TargetCleanupStatus.SUCCEEDED -> true
    }

    /** Lets a later successful check turn a failed target cleanup into a succeeded one. */
    fun reproveFailedTargetCleanup(succeeded: Boolean): Boolean {
        // An already succeeded cleanup reports true whatever is passed; a NOT_STARTED or
        // IN_PROGRESS cleanup is never changed.
        if (cleanupStatus == TargetCleanupStatus.SUCCEEDED) return true
        if (cleanupStatus != TargetCleanupStatus.FAILED || !succeeded) return false
        cleanupStatus = TargetCleanupStatus.SUCCEEDED
        return true
    }

    fun confirmedRemovedCandidate(): SpawnCandidateIdentity? {
        // Returns the candidate only if cleanup succeeded and the candidate had been marked as
        // possibly in the world.
        if (cleanupStatus != TargetCleanupStatus.SUCCEEDED) return null
        return spawnCandidateIdentity?.takeIf { it.requiresClientTombstone }
    }

    fun updateInputIntent(
        requestId: Long,
        sequence: Int,
        intent: RideInputIntent,
        serverTick: Long
    ): Boolean {
        // A requestId from another request, a negative sequence or an invalid intent is rejected
        // before the phase is looked at.
        if (terminalClaimed || requestId != this.requestId || sequence < 0 || !intent.isValid) return false
        // Intents are ignored once committing or in a terminal phase.
        if (phase == RideCallPhase.COMMITTING || phase == RideCallPhase.ABORTING ||
            phase == RideCallPhase.COMPLETE) return false
        // Sequences must strictly increase, e.g. with latest 5, sequence 5 or 4 is dropped and 6
        // is stored.
        if (sequence <= latestIntentSequence) return false
        latestIntent = intent
        latestIntentSequence = sequence
        latestIntentServerTick = serverTick
        return true
    }

    fun latestInputIntent(): RideInputIntent = latestIntent
    fun latestInputIntentSequence(): Int = latestIntentSequence
    fun latestInputIntentServerTick(): Long? = latestIntentServerTick

    /** Records the mount handoff once, if it matches the target and expected style and has finite values. */
    fun recordCommittedMountHandoff(handoff: CommittedMountHandoff): Boolean {
        // A null free3dPose passes the check; only a present pose that reports invalid is
        // rejected.
        if (terminalClaimed || phase != RideCallPhase.COMMITTING || committedMountHandoff != null ||
            handoff.entityUuid != targetEntityUuid || handoff.style != expectedStyle ||
            !handoff.yaw.isFinite() || !handoff.worldVelocity.isFinite() ||
            !handoff.localRideVelocity.isFinite() ||
            handoff.free3dPose?.isValid == false
        ) return false
        committedMountHandoff = handoff
        return true
    }

    fun committedMountHandoff(): CommittedMountHandoff? = committedMountHandoff

    fun enterMountCritical(): Boolean {
        // Entry is allowed only in COMMITTING and before a terminal is claimed.
        if (terminalClaimed || phase != RideCallPhase.COMMITTING || mountCriticalDepth != 0) return false
        mountCriticalDepth = 1
        return true
    }

    fun exitMountCritical() {
        if (mountCriticalDepth != 1) {
            throw IllegalStateException("Rider's Call mount critical section was not active")
        }
        mountCriticalDepth = 0
    }

    fun enterTargetCleanupCritical(): Boolean {
        // Unlike the mount section, this has no phase or terminal check.
        if (cleanupCriticalDepth != 0) return false
        cleanupCriticalDepth = 1
        return true
    }

    fun exitTargetCleanupCritical() {
        if (cleanupCriticalDepth != 1) {
            throw IllegalStateException("Rider's Call target cleanup critical section was not active")
        }
        cleanupCriticalDepth = 0
    }

    fun deferTerminalIfCritical(result: RidersCallResult, notify: Boolean): Boolean {
        // && binds tighter than ||, so this returns false when neither critical section is active
        // or a terminal is already claimed; otherwise it returns true, even when an earlier
        // deferral is kept.
        if (mountCriticalDepth == 0 && cleanupCriticalDepth == 0 || terminalClaimed) return false
        if (deferredTerminal == null) deferredTerminal = DeferredTerminal(result, notify)
        return true
    }

    fun hasDeferredTerminal(): Boolean = deferredTerminal != null

    fun takeDeferredTerminal(): DeferredTerminal? {
        // Throws if either critical section is still active, so the exit calls must come first;
        // the stored terminal is returned once and then cleared.
        if (mountCriticalDepth != 0 || cleanupCriticalDepth != 0) {
            throw IllegalStateException("Rider's Call cannot consume a deferred terminal inside a critical section")
        }
        return deferredTerminal.also { deferredTerminal = null }
    }

    /** Stops later failure paths from rolling back the target. */
    fun preserveTargetOnFailure() {
        // Has no guard, so it can be set in any phase, even after claimTerminal.
        targetPreservedAfterFailure = true
    }

    fun mayRollbackTargetOnFailure(): Boolean = !targetPreservedAfterFailure

    fun claimTerminal(): Boolean {
        // Always sets ABORTING once claimed, whatever the outcome. From then on every mutator that
        // checks terminalClaimed returns false.
        if (terminalClaimed) return false
        terminalClaimed = true
        phase = RideCallPhase.ABORTING
        return true
    }

    fun completeTerminal() {
        // Throws unless claimTerminal ran first; repeated calls simply set COMPLETE again.
        check(terminalClaimed) { "A Rider's Call session must claim its terminal path first" }
        phase = RideCallPhase.COMPLETE
    }

    /**
     * NaN or infinite in any coordinate makes the position non-finite.
     */
    private fun class_243.isFinite(): Boolean =
        field_1352.isFinite() && field_1351.isFinite() && field_1350.isFinite()
}
