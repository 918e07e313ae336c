package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.OrientationControllable
import com.cobblemon.mod.common.client.MountedCameraTypeHandler
import com.cobblemon.mod.common.duck.RidePassenger
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_5498
import org.joml.Quaternionf
import org.joml.Vector3d

/**
 * Single client-side state machine; the cached last-resolved values carry the visible camera
 * across state changes, so they must be updated whenever a frame is rendered.
 */
object CinematicCameraController {
    private var state: State = State.Idle
    private var lastResolvedDistance: Float? = null
    private var lastResolvedAnchor: class_243? = null
    private var lastResolvedAnchorFrame: AnchorFrame? = null
    private var anchorTransition: AnchorTransition? = null
    private var lastResolvedMountedAnchorFrame: AnchorFrame? = null

/**
 * Exiting and restoring states never run in free-3D, so they report false whatever mode was active
 * before.
 */
private fun free3dOf(current: State): Boolean =
        when (current) {
            is State.AwaitingVehicle -> current.free3d
            is State.SettlingMount -> current.free3d
            is State.PrimingCamera -> current.free3d
            is State.Entering -> current.free3d
            is State.Holding -> current.free3d
            is State.Retargeting -> current.free3d
            is State.AwaitingReplacement -> current.free3d
            is State.Exiting, is State.RestoringFront, State.Idle -> false
        }

/**
 * Awaiting and settling states expose their fallback target only while they are holding the
 * camera.
 */
private fun targetDistanceOf(current: State): DistanceOrigin.Target? =
        when (current) {
            is State.AwaitingVehicle -> if (current.holdingCamera) current.fallbackTargetDistance else null
            is State.SettlingMount -> if (current.holdingCamera) current.fallbackTargetDistance else null
            is State.PrimingCamera -> current.targetDistance
            is State.Entering -> current.targetDistance
            is State.Holding -> current.targetDistance
            is State.Retargeting -> current.targetDistance
            is State.AwaitingReplacement -> current.heldTargetDistance
            is State.Exiting, is State.RestoringFront, State.Idle -> null
        }

/// Returns the camera type to restore once unmounted: the saved unmounted
    /// type while riding a Pokémon, otherwise the live camera option.
    private fun captureUnmountedCameraType(client: class_310): class_5498 {
        val player = client.field_1724
        return if (player?.method_5854() is PokemonEntity) {
            MountedCameraTypeHandler.unmountedCameraType
        } else {
            client.field_1690.method_31044()
        }
    }

private fun captureDistance(current: State): DistanceOrigin {
        // A finite distance that was actually rendered wins over the state's own origin, so an
        // interrupted transition resumes from where the camera visibly was.
        lastResolvedDistance?.takeIf(Float::isFinite)?.let { return DistanceOrigin.Fixed(it) }
        return when (current) {
            is State.AwaitingVehicle -> current.startDistance
            is State.SettlingMount -> current.startDistance
            is State.PrimingCamera -> current.startDistance
            is State.Entering -> current.startDistance
            is State.Holding -> current.targetDistance
            is State.Retargeting -> current.startDistance
            is State.AwaitingReplacement -> current.heldDistance
            is State.Exiting -> current.startDistance
            is State.RestoringFront -> DistanceOrigin.Zero
            State.Idle -> DistanceOrigin.Vanilla
        }
    }

/// Anchor for a new request: the live state's anchor while it controls the
    /// distance, then the last mounted anchor while the mounted profile is
    /// visible, otherwise the player's current eye position.
    private fun captureRequestAnchor(client: class_310): AnchorFrame? {
        // Only states that currently drive the distance have an anchor worth continuing from;
        // otherwise the live anchor would be stale.
        if (controlsDistance(state)) {
            captureAnchor(state)?.let { return it }
        }
        if (mountedProfileVisible(client)) {
            lastResolvedMountedAnchorFrame?.let { return it }
        }
        val player = client.field_1724 ?: return null
        // The partial tick is clamped to 0..1 and replaced by 0 when not finite, so interpolation
        // never extrapolates past a tick.
        val partialTick = client.field_1773.method_19418().method_55437()
            .takeIf(Float::isFinite)
            ?.coerceIn(0f, 1f)
            ?: 0f
        val anchor = player.method_5836(partialTick)
        if (!anchor.isFiniteVector()) return null
        return captureAnchorFrame(client, anchor)
    }

private fun captureAnchor(current: State): AnchorFrame? =
        when (current) {
            is State.AwaitingVehicle -> current.startAnchor
            is State.SettlingMount -> current.startAnchor
            is State.PrimingCamera -> current.startAnchor
            is State.AwaitingReplacement -> current.heldAnchor
            is State.Entering -> lastResolvedAnchorFrame ?: current.startAnchor
            is State.Exiting -> lastResolvedAnchorFrame ?: current.startAnchor
            is State.Holding, is State.Retargeting, is State.RestoringFront, State.Idle ->
                lastResolvedAnchorFrame
        }

/// Blends from the request anchor toward the live target. The remaining
    /// offset is captured once and scaled down as the eased progress advances;
    /// in free-3D it is stored in the mount's local orientation frame.
    private fun resolveAnchorTransition(
        client: class_310,
        start: AnchorFrame?,
        liveTarget: class_243,
        progress: Float,
        free3d: Boolean,
    ): class_243 {
        if (start == null) return liveTarget
        // Translate the request anchor into the current frame.
        val transportedStart = start.resolve(client, free3d) ?: return liveTarget
        // Continue from the last resolved anchor when one is available.
        val visibleStart = lastResolvedAnchor?.takeIf { it.isFiniteVector() } ?: transportedStart
        val free3dOrientation = if (free3d) currentRenderOrientation(client) else null
        // Without a mount orientation a free-3D offset cannot be expressed, so the blend holds.
        if (free3d && free3dOrientation == null) {
            anchorTransition = null
            return visibleStart
        }
        // Eased progress leaves this fraction of the captured offset; at progress 0 it is 1 and
        // the full offset to the start remains.
        val remaining = 1.0 - cinematicEase(progress)
        // Near the end the offset is negligible, and dividing by such a small remainder would blow
        // the captured delta up, so the live target is returned directly.
        if (remaining <= 1.0E-6) return liveTarget

        // The offset is captured only once per transition, divided by the remainder at capture
        // time so that multiplying by a later remainder reproduces the start exactly at the
        // capture frame. With remaining 0.5 and a 2-block gap, 4 blocks are stored and 4 × 0.5
        // gives back 2.
        val transition =
            anchorTransition ?: run {
                if (free3d) {
                    val orientation = free3dOrientation ?: return visibleStart
                    // Storing the offset in the mount's local frame lets it turn with the mount,
                    // so the start keeps the same position relative to a rolling or pitching
                    // rider.
                    val local =
                        inverseTransform(
                            orientation,
                            visibleStart.method_1020(liveTarget).method_1021(1.0 / remaining),
                        ) ?: return visibleStart
                    AnchorTransition(localDelta = local).also { anchorTransition = it }
                } else {
                    AnchorTransition(
                        worldDelta = visibleStart.method_1020(liveTarget).method_1021(1.0 / remaining),
                    ).also { anchorTransition = it }
                }
            }

        val delta =
            if (free3d) {
                val orientation = free3dOrientation ?: return visibleStart
                // A transition captured in world space cannot be applied while in free-3D; it is
                // dropped so the next frame captures a local one.
                val local = transition.localDelta ?: return visibleStart.also { anchorTransition = null }
                transform(orientation, local) ?: return visibleStart.also { anchorTransition = null }
            } else {
                // A transition captured in local space has no world offset, so the blend snaps to
                // the live target instead.
                transition.worldDelta ?: return liveTarget
            }
        return liveTarget.method_1019(delta.method_1021(remaining))
    }

/// Stores the world anchor together with its offset from the current
    /// reference, in world space and in the mount's local frame when available.
    private fun captureAnchorFrame(client: class_310, worldAnchor: class_243): AnchorFrame? {
        if (!worldAnchor.isFiniteVector()) return null
        val reference = currentAnchorReferenceSnapshot(client)
            ?: return AnchorFrame(worldAnchor)
        val referencePosition = reference.position
            ?: return AnchorFrame(worldAnchor, referenceKey = reference.key)
        val worldDelta = worldAnchor.method_1020(referencePosition)
        // If the offset overflows, the frame keeps only the world anchor and drops the reference
        // key, so it is never resolved relative to a reference.
        if (!worldDelta.isFiniteVector()) return AnchorFrame(worldAnchor)
        val orientation = currentRenderOrientation(client)
        val localDelta = orientation?.let { inverseTransform(it, worldDelta) }
        return AnchorFrame(worldAnchor, worldDelta, localDelta, reference.key)
    }

/// Reference for anchor offsets: the ride eye while riding a Pokémon,
    /// otherwise the player's eye, keyed by level, player, mount and Pokémon.
    private fun currentAnchorReferenceSnapshot(client: class_310): AnchorReferenceSnapshot? {
        val level = client.field_1687 ?: return null
        val player = client.field_1724 ?: return null
        val mount = player.method_5854() as? PokemonEntity
        return if (mount != null) {
            AnchorReferenceSnapshot(
                key = AnchorReferenceKey(level, player.method_5667(), mount.method_5667(), mount.pokemon.uuid),
                position = currentRideReference(client),
            )
        } else {
            currentPlayerEyeReference(client)?.let { position ->
                AnchorReferenceSnapshot(
                    key = AnchorReferenceKey(level, player.method_5667(), null, null),
                    position = position,
                )
            }
        }
    }

/// The ride eye position while riding a Pokémon, rejected when it is not
    /// finite or more than 64 blocks away from the player.
    private fun currentRideReference(client: class_310): class_243? {
        val player = client.field_1724 ?: return null
        if (player.method_5854() !is PokemonEntity) return null
        val ride = player as? RidePassenger ?: return null
        val rideEye = ride.`cobblemon$getRideEyePos`() ?: return null
        if (!rideEye.isFiniteVector()) return null
        // 4096 is 64 squared, because the comparison uses the squared distance to the player's
        // position.
        return rideEye.takeIf { it.method_1025(player.method_19538()) <= 4096.0 }
    }

private fun currentPlayerEyeReference(client: class_310): class_243? {
        val partialTick = client.field_1773.method_19418().method_55437()
            .takeIf(Float::isFinite)
            ?.coerceIn(0f, 1f)
            ?: 0f
        val player = client.field_1724 ?: return null
        val eye = player.method_5836(partialTick)
        return eye.takeIf { it.isFiniteVector() }
    }

/// The mount's normalized render orientation for this frame, or null when
    /// the mount has no active orientation controller or the orientation is degenerate.
    private fun currentRenderOrientation(client: class_310): Quaternionf? {
        val mount = client.field_1724?.method_5854() as? PokemonEntity ?: return null
        // Without an active orientation controller the mount has no free-3D orientation, and
        // callers fall back to world-space offsets.
        val controller = (mount as? OrientationControllable)?.orientationController ?: return null
        if (!controller.active) return null
        val partialTick = client.field_1773.method_19418().method_55437()
            .takeIf(Float::isFinite)
            ?.coerceIn(0f, 1f)
            ?: 0f
        val orientation = Quaternionf(controller.getRenderOrientation(partialTick))
        val length = orientation.lengthSquared()
        // A near-zero or non-finite quaternion cannot be normalized meaningfully, so it is treated
        // as having no orientation.
        if (!length.isFinite() || length <= 1.0E-8f) return null
        orientation.normalize()
        return orientation.takeIf { isFiniteQuaternion(it) }
    }

private fun transform(orientation: Quaternionf, value: class_243): class_243? {
        if (!value.isFiniteVector()) return null
        val result =
            orientation.transform(Vector3d(value.field_1352, value.field_1351, value.field_1350))
        return class_243(result.x, result.y, result.z).takeIf { it.isFiniteVector() }
    }

private fun inverseTransform(orientation: Quaternionf, value: class_243): class_243? =
        transform(Quaternionf(orientation).conjugate(), value)

private fun initialDistance(cameraType: class_5498): DistanceOrigin =
        when (cameraType) {
            // Both non-third-person-back types start from zero distance; only third-person-back
            // begins at the vanilla distance.
            class_5498.field_26664 -> DistanceOrigin.Zero
            class_5498.field_26665 -> DistanceOrigin.Vanilla
            class_5498.field_26666 -> DistanceOrigin.Zero
        }

private fun exitTarget(cameraType: class_5498): DistanceOrigin =
        when (cameraType) {
            class_5498.field_26664, class_5498.field_26666 -> DistanceOrigin.Zero
            class_5498.field_26665 -> DistanceOrigin.Vanilla
        }
}
