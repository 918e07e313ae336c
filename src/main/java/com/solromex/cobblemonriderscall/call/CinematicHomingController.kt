/*
 * Flies a player's sent-out Pokémon entity to the player over a fixed number of server ticks, then
 * hands it to mounting. start validates the session, registers one claim per player and per target
 * entity, and takes over the entity's AI, gravity and physics flags. tick re-validates everything
 * on each later tick and places the entity along a land curve or a two-stage air curve. On the
 * last frame, a landing position that passes isSafeLanding is recorded and the session moves to
 * MOUNTING. release restores the entity from a snapshot, moving it back to a collision-free spot
 * when the ride was not committed.
 */
package com.solromex.cobblemonriderscall.call

import com.cobblemon.mod.common.api.riding.RidingStyle
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.entity.pokemon.PokemonBehaviourFlag
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.entity.pokemon.ai.PokemonMoveControl
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.activestate.SentOutState
import com.cobblemon.mod.common.util.party
import com.solromex.cobblemonriderscall.network.RidersCallNetworking
import com.solromex.cobblemonriderscall.network.RidersCallResult
import com.solromex.cobblemonriderscall.validation.EligibilityResult
import com.solromex.cobblemonriderscall.validation.EnvironmentClassification
import com.solromex.cobblemonriderscall.validation.EnvironmentClassifier
import com.solromex.cobblemonriderscall.validation.RideEligibilityValidator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.class_1313
import net.minecraft.class_238
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3532
import net.minecraft.class_4076
import net.minecraft.class_4140
import net.minecraft.server.MinecraftServer

/**
 * Singleton, so both claim maps are shared by every session. start must succeed once before tick
 * advances a claim, and release or clearClaims ends it.
 */
internal object CinematicHomingController {
    /**
     * Total frames per approach. The last frame always aims at a checked landing, and tick never
     * counts past this value.
     */
    private const val APPROACH_FRAMES = 16
    /**
     * Air frames spent easing into the catch point below and behind the player. The air mount pose
     * is applied only after these frames.
     */
    private const val AIR_CATCH_FRAMES = 9
    /**
     * Air frames that lift from the catch point to the landing. 9 + 7 = 16, so the lift ends
     * exactly on the last approach frame.
     */
    private const val AIR_LIFT_FRAMES = 7
    /**
     * Frame where the turn from path direction to player view starts. With 9 and 16, the handoff
     * progress is (frame - 8) / 8.
     */
    private const val ORIENTATION_HANDOFF_START_FRAME = AIR_CATCH_FRAMES
    private const val MAX_YAW_CHANGE_PER_FRAME = 35.0f
    private const val MIN_DIRECTION_SQUARED = 1.0e-8
    /**
     * Horizontal player speed of 0.05 per tick, squared, needed before the velocity is used as the
     * forward direction.
     */
    private const val MIN_HEADING_SPEED_SQUARED = 0.05 * 0.05
    /**
     * Largest squared gap (1e-4 blocks) allowed between a requested position and the position
     * actually reached.
     */
    private const val POSITION_EPSILON_SQUARED = 1.0e-8
    /**
     * Length cap for mount motion used by sanitizeMotionValue.
     */
    private const val MAX_MOUNT_MOTION = 1.5
    private const val AIR_BEHIND_DISTANCE = 0.25
    private const val AIR_CATCH_CLEARANCE = 0.3
    /**
     * Air landing corrections are limited to 0.5 blocks from the anchor. Compared in squared form,
     * so the limit is 0.25.
     */
    private const val MAX_AIR_LANDING_CORRECTION_SQUARED = 0.5 * 0.5
    private const val LANDING_STEP = 0.5
    private const val MAX_HORIZONTAL_LANDING_STEPS = 3
    private const val MAX_VERTICAL_LANDING_STEPS = 2
    /**
     * Tolerance for squared-distance limits and for widening boxes before the chunk lookup.
     */
    private const val BOUNDS_EPSILON = 1.0e-7

    /**
     * Candidate offsets around an anchor: the centre plus 8 directions at 0.5, 1.0 and 1.5 blocks
     * (25 horizontal spots), each at 5 vertical steps from -1.0 to +1.0, so 125 vectors. Ordering
     * is by method_1027 (the value the air filter compares with 0.25), then smaller absolute
     * vertical step, then upward before downward, then x, then z. The resulting order is fixed,
     * and the first passing offset always wins.
     */
    private val landingOffsets = buildList {
        add(Pair(0.0, 0.0))
        for (steps in 1..MAX_HORIZONTAL_LANDING_STEPS) {
            val distance = steps * LANDING_STEP
            add(Pair(distance, 0.0)); add(Pair(-distance, 0.0))
            add(Pair(0.0, distance)); add(Pair(0.0, -distance))
            add(Pair(distance, distance)); add(Pair(distance, -distance))
            add(Pair(-distance, distance)); add(Pair(-distance, -distance))
        }
    }.flatMap { (x, z) -> (-MAX_VERTICAL_LANDING_STEPS..MAX_VERTICAL_LANDING_STEPS).map { step -> class_243(x, step * LANDING_STEP, z) } }
        .sortedWith(
            compareBy<class_243> { it.method_1027() }
                .thenBy { abs(it.field_1351) }
                .thenByDescending { it.field_1351 }
                .thenBy { it.field_1352 }
                .thenBy { it.field_1350 },
        )

    /** Landing offsets close enough to the anchor for the air approach. */
    private val airLandingOffsets = landingOffsets.filter { it.method_1027() <= MAX_AIR_LANDING_CORRECTION_SQUARED + BOUNDS_EPSILON }

    /**
     * Air-only path data, built once per claim by initializeAirPlan. The landing fields are filled
     * lazily on the first frame after the catch frames.
     */
    private data class AirApproachPlan(
        val mountPose: PoseType,
        /** Mount position relative to the player when the plan was made. */
        val initialRelativeOffset: class_243,
        /** Offset behind and below the player by the fly hitbox height plus clearance. */
        val catchOffset: class_243,
        var landingOffset: class_243? = null,
        /** Frame at which the landing offset was found. */
        var landingOffsetStartFrame: Int? = null,
        var landingOffsetResolved: Boolean = false,
    )

    /**
     * Entity state captured before homing takes control, so a failed or finished approach can be
     * put back.
     */
    private data class EntityControlSnapshot(
        val noAi: Boolean, val noGravity: Boolean, val noPhysics: Boolean, val onGround: Boolean,
        val poseRecalculation: Boolean, val moving: Boolean, val flying: Boolean, val pose: PoseType,
        val yRot: Float, val yRotO: Float, val yBodyRot: Float, val yBodyRotO: Float, val yHeadRot: Float, val yHeadRotO: Float,
        val spawnDirection: Float, val xRot: Float, val xRotO: Float,
    ) {
        companion object {
            /**
             * Read once in start, before takeControl changes any flag.
             */
            fun capture(entity: PokemonEntity) = EntityControlSnapshot(
                entity.method_5987(), entity.method_5740(), entity.field_5960, entity.method_24828(), entity.enablePoseTypeRecalculation,
                entity.method_5841().method_12789(PokemonEntity.MOVING), entity.getBehaviourFlag(PokemonBehaviourFlag.FLYING),
                entity.method_5841().method_12789(PokemonEntity.POSE_TYPE), entity.method_36454(), entity.field_5982, entity.field_6283, entity.field_6220,
                entity.field_6241, entity.field_6259, entity.method_5841().method_12789(PokemonEntity.SPAWN_DIRECTION), entity.method_36455(), entity.field_6004,
            )
        }

        /**
         * The AI, gravity, physics and pose-recalculation flags are always restored. When
         * committed is true, ground, moving, flying, pose, rotations and spawn direction stay as
         * homing left them, matching the mounted orientation. forceNoPhysics keeps the entity
         * passing through blocks while the caller still has to check the final spot.
         */
        fun restore(entity: PokemonEntity, committed: Boolean, forceNoPhysics: Boolean = false) {
            entity.field_5960 = this.noPhysics || forceNoPhysics
            entity.method_5875(noGravity); entity.method_5977(noAi); entity.enablePoseTypeRecalculation = poseRecalculation
            if (!committed) {
                entity.method_24830(onGround)
                entity.method_5841().method_12778(PokemonEntity.MOVING, moving)
                entity.setBehaviourFlag(PokemonBehaviourFlag.FLYING, flying)
                entity.method_5841().method_12778(PokemonEntity.POSE_TYPE, pose)
                entity.method_36456(yRot); entity.field_5982 = yRotO; entity.field_6283 = yBodyRot; entity.field_6220 = yBodyRotO
                entity.field_6241 = yHeadRot; entity.field_6259 = yHeadRotO
                entity.method_5841().method_12778(PokemonEntity.SPAWN_DIRECTION, spawnDirection)
                entity.method_36457(xRot); entity.field_6004 = xRotO
            }
        }
    }

    /**
     * One active approach. It is linked from both maps, and the token and request id tie it to
     * exactly one session attempt. continuousYaw carries the yaw between frames so turns can be
     * rate-limited. completed marks a successful last frame, and released makes every later call
     * on the claim a no-op or a failure.
     */
    private data class HomingClaim(
        val playerUuid: UUID,
        val requestId: Long,
        val targetEntityUuid: UUID,
        val token: Any,
        val entity: PokemonEntity,
        val startedAtTick: Long,
        val startPosition: class_243,
        val snapshot: EntityControlSnapshot,
        /** Style the approach started with; a later change of style fails the chase. */
        val trajectoryStyle: RidingStyle,
        var continuousYaw: Float,
        var airPlan: AirApproachPlan? = null,
        var appliedFrames: Int = 0,
        var lastAppliedTick: Long = startedAtTick,
        var landingPosition: class_243? = null,
        var completed: Boolean = false,
        var released: Boolean = false,
    )

    /**
     * Lookups by player. claimFor reads only this map first, then checks the other map.
     */
    private val claimsByPlayer = mutableMapOf<UUID, HomingClaim>()
    /**
     * Lookups by target entity. Its putIfAbsent decides which start wins a race for the same
     * entity.
     */
    private val claimsByTarget = ConcurrentHashMap<UUID, HomingClaim>()

    /**
     * Begins an approach and applies frame 1 on the same call. It fails without a claim when the
     * session is not the managed one, not in ACQUIRED, or disagrees with the given style, entity
     * or Pokémon. It also fails when the re-validated facts point at other instances. Any
     * exception after the phase change gives GENERIC_FAILURE, with the claim left registered for
     * release to undo.
     */
    fun start(session: RideCallSession, player: class_3222, pokemon: Pokemon, entity: PokemonEntity, style: RidingStyle, now: Long): ChaseProgress {
        if (!RideCallSessionManager.owns(session) || session.phase != RideCallPhase.ACQUIRED ||
            session.expectedStyle != style || session.targetEntityUuid != entity.method_5667() || session.targetPokemonUuid != pokemon.uuid
        ) return ChaseProgress.Failed(RidersCallResult.ENTITY_UNAVAILABLE)
        /**
         * Runs the full player, ownership, entity and environment check again, so the style can
         * differ from the session's even when the arguments match.
         */
        val facts = validateFacts(session, player)
        val validated = when (facts) {
            is HomingFacts.Rejected -> return ChaseProgress.Failed(facts.result)
            is HomingFacts.Valid -> facts
        }
        if (validated.pokemon !== pokemon || validated.entity !== entity || validated.style != style) {
            return ChaseProgress.Failed(RidersCallResult.ENTITY_UNAVAILABLE)
        }
        /**
         * At most one claim per player and one per target entity; a second start fails instead of
         * replacing the first.
         */
        if (claimsByPlayer.containsKey(session.playerUuid) || claimsByTarget.containsKey(entity.method_5667())) return ChaseProgress.Failed(RidersCallResult.GENERIC_FAILURE)
        val start = entity.method_19538()
        /**
         * The start position has to pass isSafeLanding, because releaseClaim moves a failed
         * approach back there first.
         */
        if (!start.isFiniteVector() || !isSafeLanding(entity, start)) return ChaseProgress.Failed(RidersCallResult.NO_SPAWN_POSITION)
        val claim = HomingClaim(
            session.playerUuid, session.requestId, entity.method_5667(), session.chaseToken, entity, now, start,
            EntityControlSnapshot.capture(entity), style, initialContinuousYaw(entity),
        )
        /**
         * The player map is written first, then the target map is claimed atomically. If another
         * claim already holds the target, only this claim's player entry is rolled back.
         */
        claimsByPlayer[session.playerUuid] = claim
        val existing = claimsByTarget.putIfAbsent(entity.method_5667(), claim)
        if (existing != null) {
            if (claimsByPlayer[session.playerUuid] === claim) claimsByPlayer.remove(session.playerUuid)
            return ChaseProgress.Failed(RidersCallResult.GENERIC_FAILURE)
        }
        /**
         * A failed ACQUIRED to CHASING transition releases the claim uncommitted, which restores
         * the snapshot right away.
         */
        if (!session.transition(RideCallPhase.ACQUIRED, RideCallPhase.CHASING)) {
            releaseClaim(claim, false); return ChaseProgress.Failed(RidersCallResult.GENERIC_FAILURE)
        }
        return try {
            takeControl(entity, style)
            // The riding context is checked after takeControl, so a failure here leaves the entity
            // frozen until release runs.
            ensureRidingContext(entity, style)?.let { return ChaseProgress.Failed(it) }
            if (style == RidingStyle.AIR) {
                initializeAirPlan(claim, player)?.let { return ChaseProgress.Failed(it) }
            }
            applyFrame(claim, player, style, 1)?.let { return ChaseProgress.Failed(it) }
            // Frame 1 is recorded with the start tick, so the next tick call at the same now
            // returns Active without moving.
            claim.appliedFrames = 1; claim.lastAppliedTick = now; ChaseProgress.Active
        } catch (e: Exception) { ChaseProgress.Failed(RidersCallResult.GENERIC_FAILURE) }
    }

    /**
     * Advances one frame per distinct tick value. An earlier tick than the last one applied fails,
     * and a repeated tick is a no-op returning Active. Each call re-validates facts; a style
     * different from the one the approach started with fails with that style's wrong-environment
     * result. After frame 16, the mount gate decides between failure and ReadyToMount.
     */
    fun tick(session: RideCallSession, player: class_3222, now: Long): ChaseProgress {
        if (!RideCallSessionManager.owns(session) || session.phase != RideCallPhase.CHASING) return ChaseProgress.Failed(RidersCallResult.GENERIC_FAILURE)
        val claim = claimFor(session) ?: return ChaseProgress.Failed(RidersCallResult.GENERIC_FAILURE)
        if (claim.completed || claim.released) return ChaseProgress.Failed(RidersCallResult.GENERIC_FAILURE)
        if (now < claim.lastAppliedTick) return ChaseProgress.Failed(RidersCallResult.GENERIC_FAILURE)
        if (now == claim.lastAppliedTick) return ChaseProgress.Active
        val rawFacts = validateFacts(session, player)
        val facts = when (rawFacts) {
            is HomingFacts.Rejected -> return ChaseProgress.Failed(rawFacts.result)
            is HomingFacts.Valid -> rawFacts
        }
        if (facts.style != claim.trajectoryStyle) return ChaseProgress.Failed(facts.style.wrongEnvironmentResult())
        // The session's expected style is brought in line with the current facts. It can only
        // differ here if the session changed it after start, since facts.style already equals the
        // trajectory style.
        if (session.expectedStyle != facts.style && !session.updateExpectedStyle(facts.style)) return ChaseProgress.Failed(RidersCallResult.GENERIC_FAILURE)
        // Capped, so frame stays at 16 even if the claim has already reached it.
        val frame = (claim.appliedFrames + 1).coerceAtMost(APPROACH_FRAMES)
        ensureRidingContext(facts.entity, facts.style)?.let { return ChaseProgress.Failed(it) }
        // Lazily built when an AIR approach has no plan yet, for example after a failed or skipped
        // init in start.
        if (facts.style == RidingStyle.AIR && claim.airPlan == null) {
            initializeAirPlan(claim, player)?.let { return ChaseProgress.Failed(it) }
        }
        applyFrame(claim, player, facts.style, frame)?.let { return ChaseProgress.Failed(it) }
        claim.appliedFrames = frame; claim.lastAppliedTick = now
        if (frame < APPROACH_FRAMES) return ChaseProgress.Active
        // MountContextGate is consulted only once all frames are applied. Waiting is treated as
        // failure here, not as another wait.
        return when (MountContextGate.check(facts.entity, facts.style)) {
            MountContextReadiness.Waiting -> ChaseProgress.Failed(RidersCallResult.ENTITY_UNAVAILABLE)
            MountContextReadiness.Rejected -> ChaseProgress.Failed(RidersCallResult.NOT_RIDEABLE)
            MountContextReadiness.Ready -> {
                // Motion is zeroed before marking completion, so the mount step starts from rest.
                facts.entity.method_18799(class_243.field_1353)
                claim.completed = true
                // Both steps must succeed; if the homing mark passes but the phase change fails,
                // the result is still GENERIC_FAILURE, with claim.completed already set.
                if (
                    session.markHomingCompleted(facts.entity.method_5667()) &&
                    session.transition(RideCallPhase.CHASING, RideCallPhase.MOUNTING)
                ) {
                    ChaseProgress.ReadyToMount
                } else {
                    ChaseProgress.Failed(RidersCallResult.GENERIC_FAILURE)
                }
            }
        }
    }

    /**
     * True only for the exact claim and entity instance that finished. The entity must still sit
     * within 1e-4 blocks of the recorded landing, and that landing must still pass isSafeLanding.
     * Any movement or blocking change after completion therefore makes this false.
     */
    fun hasCompleted(session: RideCallSession, entity: PokemonEntity): Boolean {
        val claim = claimFor(session) ?: return false
        val landingPosition = claim.landingPosition ?: return false
        return !claim.released && claim.completed && claim.entity === entity && claimsByTarget[entity.method_5667()] === claim &&
            session.hasCompletedHomingFor(entity.method_5667()) &&
            entity.method_19538().method_1025(landingPosition) <= POSITION_EPSILON_SQUARED &&
            isSafeLanding(entity, landingPosition)
    }

    /**
     * A null server or an offline player counts as uncommitted. The release is committed only when
     * the player's method_5854 is the claimed entity and the entity's method_5642 is the player.
     */
    fun release(server: MinecraftServer?, session: RideCallSession) {
        val claim = claimFor(session) ?: return
        val player = server?.method_3760()?.method_14602(session.playerUuid)
        val committed = player != null && player.method_5854() === claim.entity && claim.entity.method_5642() === player
        releaseClaim(claim, committed)
    }

    /**
     * Iterates over a copy because releaseClaim removes entries from claimsByPlayer. Both maps are
     * cleared afterwards whatever each release did.
     */
    fun clearClaims() { claimsByPlayer.values.toList().forEach { releaseClaim(it, false) }; claimsByPlayer.clear(); claimsByTarget.clear() }

    @JvmStatic
    fun blocksPush(entity: PokemonEntity): Boolean = claimsByTarget[entity.method_5667()]?.let { !it.released && it.entity === entity } == true

    /**
     * Returns false and zeroes motion when it is not finite. Otherwise it scales motion longer
     * than 1.5 down to length 1.5 and returns true.
     */
    fun sanitizeMountMotion(entity: PokemonEntity): Boolean = sanitizeEntityMotion(entity, MAX_MOUNT_MOTION)

    /** Checks the motion without rescaling it; non-finite motion is reset to zero. */
    fun validateMountCandidateMotion(entity: PokemonEntity): Boolean {
        // True only if motion is finite and already within the cap, which sanitizeMountMotionValue
        // signals by returning the same instance. Over-long motion gives false and is left
        // unchanged.
        val original = entity.method_18798()
        val safe = sanitizeMountMotionValue(original)
        if (safe == null) {
            entity.method_18799(class_243.field_1353)
            return false
        }
        return safe === original
    }

    fun sanitizeMountMotionValue(motion: class_243): class_243? = sanitizeMotionValue(motion, MAX_MOUNT_MOTION)

    /**
     * Stops navigation, move control and the listed brain memories, zeroes motion and the
     * field_6017 value, then sets no-AI, no-gravity and no-physics. This lets applyFrame place the
     * entity directly each frame.
     */
    private fun takeControl(entity: PokemonEntity, style: RidingStyle) {
        entity.getNavigation().method_6340()
        (entity.method_5962() as? PokemonMoveControl)?.stop()
        entity.method_18868().method_18875(class_4140.field_18446)
        entity.method_18868().method_18875(class_4140.field_18445)
        entity.method_18868().method_18875(class_4140.field_18449)
        entity.method_18868().method_18875(class_4140.field_19293)
        entity.method_18799(class_243.field_1353); entity.field_6017 = 0.0f
        entity.method_5977(true)
        entity.method_5875(true)
        entity.field_5960 = true
        applyApproachPose(entity, style)
    }

    /**
     * Places the entity for one frame and returns null on success or a failure result. The claim
     * must still own the target entry, so a released or replaced claim moves nothing. Before the
     * last frame the land path eases from the start position toward a live anchor. The air path
     * follows airDesiredPosition. On the last frame the target must pass isSafeLanding and is
     * stored as landingPosition.
     */
    private fun applyFrame(claim: HomingClaim, player: class_3222, style: RidingStyle, frame: Int): RidersCallResult? {
        val entity = claim.entity
        if (claim.released || claimsByTarget[entity.method_5667()] !== claim) return RidersCallResult.ENTITY_UNAVAILABLE
        // The control flags are set again on every frame, not only in takeControl.
        entity.method_5977(true); entity.method_5875(true); entity.field_5960 = true; entity.method_24830(style == RidingStyle.LAND)
        val airPlan = claim.airPlan.takeIf { style == RidingStyle.AIR }
        // After the catch frames the air approach switches to the mount pose.
        applyApproachPose(entity, style, airPlan?.takeIf { frame > AIR_CATCH_FRAMES }?.mountPose)
        // The air path follows the player's own position; the other styles follow liveAnchor,
        // which may be the player's current mount.
        val anchor = if (airPlan != null) player.method_19538() else liveAnchor(player, entity)
        if (!anchor.isFiniteVector()) return RidersCallResult.PLAYER_UNAVAILABLE
        val desired = if (airPlan != null) {
            airDesiredPosition(player, entity, airPlan, anchor, frame) ?: return RidersCallResult.NO_SPAWN_POSITION
        } else {
            // Cubic ease-out over frames 1..16. At frame 8: progress 0.5, remaining 0.5, eased 1 -
            // 0.125 = 0.875. The entity therefore covers most of the way early and slows near the
            // player.
            val progress = frame.coerceIn(1, APPROACH_FRAMES).toDouble() / APPROACH_FRAMES
            val remaining = 1.0 - progress
            val eased = 1.0 - remaining * remaining * remaining
            // On the last frame the curve point is replaced by the first landing offset around the
            // anchor that passes isSafeLanding; if none passes, the frame fails with
            // NO_SPAWN_POSITION.
            if (frame >= APPROACH_FRAMES) findSafeLanding(entity, anchor) ?: return RidersCallResult.NO_SPAWN_POSITION
            else claim.startPosition.method_35590(anchor, eased)
        }
        if (!desired.isFiniteVector()) return RidersCallResult.GENERIC_FAILURE
        val delta = desired.method_1020(entity.method_19538())
        if (!delta.isFiniteVector()) return RidersCallResult.GENERIC_FAILURE
        // Orientation uses the delta before the move. Motion is zeroed after the move, so the
        // entity does not drift between frames.
        applyApproachOrientation(claim, player, delta, frame); entity.method_5784(class_1313.field_6308, delta); entity.method_18799(class_243.field_1353); entity.field_6017 = 0.0f
        // The move must land within 1e-4 blocks of desired; any shortfall fails the chase instead
        // of accepting a partial step.
        if (!entity.method_19538().isFiniteVector() || entity.method_19538().method_1025(desired) > POSITION_EPSILON_SQUARED) return RidersCallResult.GENERIC_FAILURE
        if (frame >= APPROACH_FRAMES) {
            if (!isSafeLanding(entity, desired)) return RidersCallResult.NO_SPAWN_POSITION
            claim.landingPosition = desired
        }
        // Sent to the player after every frame that placed the entity, including the last one.
        RidersCallNetworking.sendApproachFrame(player, claim.requestId, entity)
        return null
    }

    /**
     * Builds the air plan once. It fails with NOT_RIDEABLE when the riding context is missing or
     * not AIR, or when the FLY pose or the mount pose gives a non-finite or non-positive height.
     * The catch point sits 0.25 blocks behind the forward direction and fly height + 0.3 below.
     * For example, forward (0, 0, 1) and height 1.2 give (0, -1.5, -0.25).
     */
    private fun initializeAirPlan(claim: HomingClaim, player: class_3222): RidersCallResult? {
        val entity = claim.entity
        val controller = entity.ridingController ?: return RidersCallResult.ENTITY_UNAVAILABLE
        val context = controller.context ?: return RidersCallResult.ENTITY_UNAVAILABLE
        if (context.style != RidingStyle.AIR) return RidersCallResult.NOT_RIDEABLE
        val behaviour = controller.behaviour ?: return RidersCallResult.NOT_RIDEABLE
        // Measure the fly hitbox, then check that the mount pose also gives a usable hitbox.
        val mountPose = behaviour.pose(context.settings, context.state, entity)
        applyApproachPose(entity, RidingStyle.AIR, PoseType.FLY)
        val flyHeight = entity.method_17682()
        if (!flyHeight.isFinite() || flyHeight <= 0.0f) return RidersCallResult.NOT_RIDEABLE
        // The finally block puts the FLY pose back even if measuring the mount pose throws, so the
        // approach keeps flying in that pose until the catch frames end.
        val mountGeometryFinite = try {
            applyApproachPose(entity, RidingStyle.AIR, mountPose)
            entity.method_17682().isFinite() && entity.method_17682() > 0.0f
        } finally {
            applyApproachPose(entity, RidingStyle.AIR, PoseType.FLY)
        }
        if (!mountGeometryFinite) return RidersCallResult.NOT_RIDEABLE
        val initialForward = capturedApproachForward(player, claim.continuousYaw)
        val catchDrop = flyHeight + AIR_CATCH_CLEARANCE
        val catchOffset = initialForward
            .method_1021(-AIR_BEHIND_DISTANCE)
            .method_1031(0.0, -catchDrop, 0.0)
        // Stored relative to the player, so the catch phase follows the player as they move.
        val initialRelativeOffset = entity.method_19538().method_1020(player.method_19538())
        if (!initialRelativeOffset.isFiniteVector() || !catchOffset.isFiniteVector()) return RidersCallResult.GENERIC_FAILURE
        claim.airPlan = AirApproachPlan(mountPose, initialRelativeOffset, catchOffset)
        return null
    }

    /**
     * Returns the air target for a frame, or null when no landing offset exists by the last frame.
     * Frames 1..9 ease the captured relative offset into the catch offset. Frames 10..16 lift from
     * the catch root to the live anchor plus a landing offset.
     */
    private fun airDesiredPosition(
        player: class_3222,
        entity: PokemonEntity,
        plan: AirApproachPlan,
        liveMountAnchor: class_243,
        frame: Int,
    ): class_243? {
        val flightFrame = frame.coerceIn(1, APPROACH_FRAMES)
        val flyAnchor = player.method_19538()
        if (!flyAnchor.isFiniteVector()) return null
        val candidateCatchRoot = flyAnchor.method_1019(plan.catchOffset)
        if (flightFrame <= AIR_CATCH_FRAMES) {
            // Ease from the captured relative offset to the catch offset over the catch frames.
            val catchProgress = flightFrame.toDouble() / AIR_CATCH_FRAMES
            val remaining = 1.0 - catchProgress.coerceIn(0.0, 1.0)
            val eased = 1.0 - remaining * remaining * remaining
            return flyAnchor.method_1019(plan.initialRelativeOffset.method_35590(plan.catchOffset, eased))
        }
        // The landing search runs only once, on the first frame after the catch frames, and only
        // over the 7 offsets within 0.5 blocks: centre, ±0.5 on each of the three axes. Later
        // frames reuse the result even if blocks change; only the final isSafeLanding in
        // applyFrame checks again.
        if (!plan.landingOffsetResolved) {
            val captured = findSafeLandingOffset(entity, liveMountAnchor, airLandingOffsets)
            if (captured != null) {
                plan.landingOffset = captured
                plan.landingOffsetStartFrame = flightFrame
            }
            plan.landingOffsetResolved = true
        }
        // With no offset found, the lift aims at the bare anchor until the last frame, which then
        // fails.
        val candidateOffset = plan.landingOffset ?: if (flightFrame >= APPROACH_FRAMES) return null else class_243.field_1353
        val correctionStart = plan.landingOffsetStartFrame ?: flightFrame
        val correctionProgress = if (flightFrame >= APPROACH_FRAMES) {
            1.0
        } else {
            // The correction spreads from the frame where the offset was found up to the last
            // frame. If found at frame 10, the denominator is 6, so frame 13 gives smoothStep(0.5)
            // = 0.5.
            val denominator = (APPROACH_FRAMES - correctionStart).coerceAtLeast(1)
            smoothStep((flightFrame - correctionStart).toDouble() / denominator)
        }
        // Shift the landing point gradually onto the safe offset, then lift from the catch root towards it.
        val safeLandingAnchor = liveMountAnchor.method_1019(candidateOffset.method_1021(correctionProgress))
        // With 7 lift frames, frame 12 gives smoothStep(3/7) ≈ 0.394 and frame 16 gives 1, ending
        // on the landing point.
        val liftProgress = smoothStep((flightFrame - AIR_CATCH_FRAMES).toDouble() / AIR_LIFT_FRAMES)
        return candidateCatchRoot.method_35590(safeLandingAnchor, liftProgress)
    }

    /**
     * Hermite ease 3t² - 2t³ on a value clamped to 0..1: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with
     * zero slope at both ends.
     */
    private fun smoothStep(progress: Double): Double {
        val clamped = progress.coerceIn(0.0, 1.0)
        return clamped * clamped * (3.0 - 2.0 * clamped)
    }

    /**
     * Returns the anchor plus the first offset of the full 125-candidate list that passes, so the
     * nearest acceptable spot is chosen.
     */
    private fun findSafeLanding(entity: PokemonEntity, anchor: class_243): class_243? =
        findSafeLandingOffset(entity, anchor, landingOffsets)?.let { anchor.method_1019(it) }

    private fun findSafeLandingOffset(entity: PokemonEntity, anchor: class_243, offsets: List<class_243>): class_243? {
        if (!anchor.isFiniteVector()) return null
        return offsets.firstOrNull { isSafeLanding(entity, anchor.method_1019(it)) }
    }

    /**
     * Tests the entity's current box shifted by the offset to position. The box must be finite and
     * lie within the level's method_31607..method_31600 range and the method_8621 bounds. Every
     * chunk it touches, plus a margin, must be loaded. Only then is method_52569 asked whether the
     * level has room. Non-server levels always give false.
     */
    private fun isSafeLanding(entity: PokemonEntity, position: class_243): Boolean {
        val level = entity.method_37908() as? class_3218 ?: return false
        if (!position.isFiniteVector()) return false
        val delta = position.method_1020(entity.method_19538())
        if (!delta.isFiniteVector()) return false
        val box = entity.method_5829().method_997(delta)
        if (!box.isFiniteBox() || box.field_1322 < level.method_31607() || box.field_1325 > level.method_31600() ||
            !level.method_8621().method_11966(box) || !hasLoadedChunks(level, box)
        ) return false
        return level.method_52569(entity, box)
    }

    private fun hasLoadedChunks(level: class_3218, box: class_238): Boolean {
        // Each edge is widened by the epsilon and one extra block before conversion, so a box
        // right on a boundary also needs the neighbouring chunk loaded.
        val minX = class_4076.method_18675(class_3532.method_15357(box.field_1323 - BOUNDS_EPSILON) - 1)
        val maxX = class_4076.method_18675(class_3532.method_15357(box.field_1320 + BOUNDS_EPSILON) + 1)
        val minZ = class_4076.method_18675(class_3532.method_15357(box.field_1321 - BOUNDS_EPSILON) - 1)
        val maxZ = class_4076.method_18675(class_3532.method_15357(box.field_1324 + BOUNDS_EPSILON) + 1)
        for (chunkX in minX..maxX) for (chunkZ in minZ..maxZ) {
            if (!level.method_8393(chunkX, chunkZ)) return false
        }
        return true
    }

    /** Uses the player's current mount when it is another Pokémon, otherwise the player. */
    private fun liveAnchor(player: class_3222, target: PokemonEntity): class_243 {
        val currentMount = player.method_5854() as? PokemonEntity
        return if (currentMount != null && currentMount !== target) currentMount.method_19538() else player.method_19538()
    }

    /** Uses the player's horizontal motion when it is large enough, otherwise the player's view yaw. */
    private fun capturedApproachForward(player: class_3222, fallbackYaw: Float): class_243 {
        // Non-finite horizontal components count as zero speed, which falls back to the view yaw.
        val velocity = player.method_18798()
        val horizontalSpeedSquared = if (velocity.field_1352.isFinite() && velocity.field_1350.isFinite()) velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350 else 0.0
        if (horizontalSpeedSquared >= MIN_HEADING_SPEED_SQUARED) {
            // Normalises the horizontal velocity. For example, velocity (0.03, 0.04) has a squared
            // speed of exactly 0.0025 and becomes (0.6, 0, 0.8).
            val inverseLength = 1.0 / sqrt(horizontalSpeedSquared)
            return class_243(velocity.field_1352 * inverseLength, 0.0, velocity.field_1350 * inverseLength)
        }
        // Yaw converts to a unit vector (-sin, 0, cos): yaw 0 gives (0, 0, 1) and yaw 90 gives
        // (-1, 0, 0).
        val yaw = Math.toRadians(finitePlayerViewYaw(player, fallbackYaw).toDouble())
        return class_243(-sin(yaw), 0.0, cos(yaw))
    }

    /**
     * Pose recalculation is turned off so the pose set here stays in place. Without an override
     * the pose follows the style: LAND walks, AIR flies, LIQUID walks only when the entity is out
     * of water and can walk on it, otherwise swims.
     */
    private fun applyApproachPose(
        entity: PokemonEntity,
        style: RidingStyle,
        poseOverride: PoseType? = null,
    ) {
        entity.enablePoseTypeRecalculation = false
        entity.setBehaviourFlag(PokemonBehaviourFlag.FLYING, style == RidingStyle.AIR)
        entity.method_5841().method_12778(PokemonEntity.MOVING, true)
        entity.method_5841().method_12778(
            PokemonEntity.POSE_TYPE,
            poseOverride ?: when (style) {
                RidingStyle.LAND -> PoseType.WALK
                RidingStyle.AIR -> PoseType.FLY
                RidingStyle.LIQUID -> if (!entity.method_5799() && !entity.method_5869() && entity.canWalkOnWater()) {
                    PoseType.WALK
                } else {
                    PoseType.SWIM
                }
            },
        )
    }

    /**
     * Turns the entity along its path and then toward the player's view. A horizontal step too
     * small to give a direction keeps the previous yaw. From frame 9 the target blends from path
     * yaw to view yaw. Before frame 16 each frame turns by at most 35 degrees; frame 16 snaps to
     * the view yaw.
     */
    private fun applyApproachOrientation(claim: HomingClaim, player: class_3222, delta: class_243, frame: Int) {
        val entity = claim.entity
        val horizontalSquared = delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350
        val motionYaw = if (horizontalSquared > MIN_DIRECTION_SQUARED) {
            class_3532.method_15393(Math.toDegrees(atan2(-delta.field_1352, delta.field_1350)).toFloat())
        } else claim.continuousYaw
        val desiredYaw = if (frame >= ORIENTATION_HANDOFF_START_FRAME) {
            // Turn from the path direction towards the player's view over the final frames.
            val progress = ((frame - (ORIENTATION_HANDOFF_START_FRAME - 1)).toFloat() / (APPROACH_FRAMES - (ORIENTATION_HANDOFF_START_FRAME - 1)).toFloat()).toDouble()
            val easedProgress = smoothStep(progress).toFloat()
            val viewYaw = finitePlayerViewYaw(player, claim.continuousYaw)
            // The difference is wrapped before blending, so the turn takes the shorter way around
            // the circle.
            class_3532.method_15393(motionYaw + class_3532.method_15393(viewYaw - motionYaw) * easedProgress)
        } else motionYaw
        val previous = claim.continuousYaw
        val yaw = if (frame >= APPROACH_FRAMES) {
            finitePlayerViewYaw(player, desiredYaw)
        } else {
            class_3532.method_15388(previous, desiredYaw, MAX_YAW_CHANGE_PER_FRAME)
        }
        // The previous yaw goes into the old-rotation fields, so interpolation runs from last
        // frame's yaw to the new one.
        entity.field_5982 = previous; entity.field_6220 = previous; entity.field_6259 = previous; entity.method_36456(yaw)
        entity.field_6283 = yaw; entity.field_6241 = yaw; entity.method_5841().method_12778(PokemonEntity.SPAWN_DIRECTION, yaw)
        claim.continuousYaw = yaw
    }

    /** First finite yaw among the entity's yaw, body yaw, head yaw and spawn direction. */
    private fun initialContinuousYaw(entity: PokemonEntity): Float = when {
        entity.method_36454().isFinite() -> class_3532.method_15393(entity.method_36454())
        entity.field_6283.isFinite() -> class_3532.method_15393(entity.field_6283)
        entity.field_6241.isFinite() -> class_3532.method_15393(entity.field_6241)
        entity.method_5841().method_12789(PokemonEntity.SPAWN_DIRECTION).isFinite() ->
            class_3532.method_15393(entity.method_5841().method_12789(PokemonEntity.SPAWN_DIRECTION))
        else -> 0.0f
    }

    /**
     * Falls back from view yaw to the field_6283 value, then to the given fallback, then to 0,
     * always returning a wrapped finite angle.
     */
    private fun finitePlayerViewYaw(player: class_3222, fallback: Float): Float = when {
        player.method_36454().isFinite() -> class_3532.method_15393(player.method_36454())
        player.field_6283.isFinite() -> class_3532.method_15393(player.field_6283)
        fallback.isFinite() -> class_3532.method_15393(fallback)
        else -> 0.0f
    }

    /**
     * Switches the entity's riding behaviour to the requested style when its context differs. If
     * the Pokémon has no behaviour for that style, the result is that style's wrong-environment
     * result. Afterwards it checks again that the context has this style and a behaviour,
     * returning null only then.
     */
    private fun ensureRidingContext(entity: PokemonEntity, style: RidingStyle): RidersCallResult? {
        val controller = entity.ridingController ?: return RidersCallResult.ENTITY_UNAVAILABLE
        if (controller.context?.style != style) {
            val settings = entity.pokemon.riding.behaviours?.get(style) ?: return style.wrongEnvironmentResult()
            controller.changeBehaviour(settings.key)
        }
        val context = controller.context ?: return RidersCallResult.ENTITY_UNAVAILABLE
        if (context.style != style || controller.behaviour == null) return RidersCallResult.NOT_RIDEABLE
        return null
    }

    /**
     * Re-derives the Pokémon, entity and style from live state for every start and tick call. The
     * player must be active and in the session's origin level. The party slot must hold the
     * session's Pokémon owned by this player. That Pokémon must be sent out as the exact entity
     * instance registered in the player's level.
     */
    private fun validateFacts(session: RideCallSession, player: class_3222): HomingFacts {
        if (!player.method_5805() || player.method_31481() || player.method_14208() ||
            player.method_37908().method_27983() != session.originLevel
        ) return HomingFacts.Rejected(RidersCallResult.PLAYER_UNAVAILABLE)
        val pokemon = player.party()[session.selectedSlot] ?: return HomingFacts.Rejected(RidersCallResult.NOT_OWNED)
        if (pokemon.uuid != session.targetPokemonUuid || pokemon.getOwnerUUID() != player.method_5667()) {
            return HomingFacts.Rejected(RidersCallResult.NOT_OWNED)
        }
        val targetUuid = session.targetEntityUuid ?: return HomingFacts.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        val sentOut = pokemon.state as? SentOutState ?: return HomingFacts.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        val entity = sentOut.entity ?: return HomingFacts.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        val level = player.method_51469()
        if (entity.method_5667() != targetUuid || pokemon.entity !== entity || entity.pokemon !== pokemon ||
            entity.method_6139() != player.method_5667() || entity.method_37908() !== level ||
            level.method_8469(entity.method_5628()) !== entity || level.method_14190(entity.method_5667()) !== entity ||
            !entity.method_5805() || entity.method_31481()
        ) return HomingFacts.Rejected(RidersCallResult.ENTITY_UNAVAILABLE)
        // The style comes from the environment around the player, not from the session, so flying
        // off a cliff can change it mid-chase.
        val style = when (val environment = EnvironmentClassifier.classify(player, session.config.airSupportScanDistance)) {
            is EnvironmentClassification.Allowed -> environment.style
            is EnvironmentClassification.Rejected -> return HomingFacts.Rejected(environment.result)
        }
        // Eligibility is skipped once the player is already on this entity, so a mounted player is
        // not rejected by checks meant for calling.
        if (player.method_5854() !== entity) {
            val eligibility = RideEligibilityValidator.validate(player, pokemon, style)
            if (eligibility is EligibilityResult.Rejected) return HomingFacts.Rejected(eligibility.result)
        }
        return HomingFacts.Valid(pokemon, entity, style)
    }

    /**
     * A claim counts for the session only if request id, target UUID and token all match and the
     * target map still points at the same claim, so a stale session cannot reach a newer claim.
     */
    private fun claimFor(session: RideCallSession): HomingClaim? = claimsByPlayer[session.playerUuid]?.takeIf {
        it.requestId == session.requestId && it.targetEntityUuid == session.targetEntityUuid &&
            it.token === session.chaseToken && claimsByTarget[it.targetEntityUuid] === it
    }

    /**
     * Idempotent through the released flag, and map entries are removed only when they still point
     * at this claim. When uncommitted, the entity first tries to move back to the start area, then
     * gets its snapshot with physics off. Collision and AI flags return only if the snapshot had
     * no physics or the current spot passes isSafeLanding or a second move succeeds.
     */
    private fun releaseClaim(claim: HomingClaim, committed: Boolean) {
        if (claim.released) return
        claim.released = true
        if (claimsByPlayer[claim.playerUuid] === claim) claimsByPlayer.remove(claim.playerUuid)
        if (claimsByTarget[claim.targetEntityUuid] === claim) claimsByTarget.remove(claim.targetEntityUuid)
        val entity = claim.entity
        entity.getNavigation().method_6340(); (entity.method_5962() as? PokemonMoveControl)?.stop()
        if (!committed) {
            entity.method_18799(class_243.field_1353)
            moveToSafeFailureLanding(claim)
            claim.snapshot.restore(entity, committed = false, forceNoPhysics = true)
            val collisionCanBeRestored = claim.snapshot.noPhysics ||
                isSafeLanding(entity, entity.method_19538()) || moveToSafeFailureLanding(claim)
            if (collisionCanBeRestored) {
                entity.method_5875(claim.snapshot.noGravity)
                entity.method_5977(claim.snapshot.noAi)
                entity.field_5960 = claim.snapshot.noPhysics
            } else {
                // No collision-free spot was found, so keep the entity frozen.
                entity.field_5960 = true
                entity.method_5875(true)
                entity.method_5977(true)
            }
        } else {
            claim.snapshot.restore(entity, committed = true)
        }
    }

    /**
     * Targets the start position when it still passes, else the nearest passing spot around the
     * start, else around the current position. It returns true only if the entity ended within
     * 1e-4 blocks of that target and the target still passes. The move itself runs with no
     * physics, so it is not stopped by blocks in between.
     */
    private fun moveToSafeFailureLanding(claim: HomingClaim): Boolean {
        val entity = claim.entity
        val origin = entity.method_19538()
        val target = if (isSafeLanding(entity, claim.startPosition)) {
            claim.startPosition
        } else {
            findSafeLanding(entity, claim.startPosition) ?: findSafeLanding(entity, origin) ?: return false
        }
        val delta = target.method_1020(origin)
        if (!delta.isFiniteVector()) return false
        entity.method_5977(true); entity.method_5875(true); entity.field_5960 = true
        entity.method_5784(class_1313.field_6308, delta); entity.method_18799(class_243.field_1353); entity.field_6017 = 0.0f
        return entity.method_19538().method_1025(target) <= POSITION_EPSILON_SQUARED && isSafeLanding(entity, target)
    }

    private fun sanitizeEntityMotion(entity: PokemonEntity, maximum: Double): Boolean {
        val original = entity.method_18798()
        val safe = sanitizeMotionValue(original, maximum)
        if (safe == null) {
            entity.method_18799(class_243.field_1353)
            return false
        }
        if (safe !== original) entity.method_18799(safe)
        return true
    }

    /**
     * Returns null for non-finite motion, the same instance when its length is at most maximum,
     * and otherwise a copy scaled to length maximum. Components are divided by the largest one
     * first, so squaring cannot overflow for huge values. For (3, 0, 4): largest 4, scaled (0.75,
     * 0, 1), length 1.25, limit 1.5 / 1.25 = 1.2 < 4, so the result is (0.9, 0, 1.2).
     */
    private fun sanitizeMotionValue(motion: class_243, maximum: Double): class_243? {
        if (!motion.isFiniteVector()) return null
        val largest = max(abs(motion.field_1352), max(abs(motion.field_1351), abs(motion.field_1350)))
        if (largest == 0.0) return motion
        val scaledX = motion.field_1352 / largest
        val scaledY = motion.field_1351 / largest
        val scaledZ = motion.field_1350 / largest
        val scaledLength = sqrt(scaledX * scaledX + scaledY * scaledY + scaledZ * scaledZ)
        if (largest <= maximum / scaledLength) return motion
        val factor = maximum / scaledLength
        return class_243(scaledX * factor, scaledY * factor, scaledZ * factor)
    }

    private fun RidingStyle.wrongEnvironmentResult() = when (this) {
        RidingStyle.LAND -> RidersCallResult.WRONG_ENVIRONMENT_LAND
        RidingStyle.AIR -> RidersCallResult.WRONG_ENVIRONMENT_AIR
        RidingStyle.LIQUID -> RidersCallResult.WRONG_ENVIRONMENT_LIQUID
    }

    private fun class_243.isFiniteVector() = field_1352.isFinite() && field_1351.isFinite() && field_1350.isFinite()

    private fun class_238.isFiniteBox() = field_1323.isFinite() && field_1322.isFinite() && field_1321.isFinite() &&
        field_1320.isFinite() && field_1325.isFinite() && field_1324.isFinite()

    /**
     * Outcome of validateFacts: either the live instances and style to use, or the result to fail
     * with.
     */
    private sealed interface HomingFacts {
        data class Valid(val pokemon: Pokemon, val entity: PokemonEntity, val style: RidingStyle) : HomingFacts
        data class Rejected(val result: RidersCallResult) : HomingFacts
    }
}
