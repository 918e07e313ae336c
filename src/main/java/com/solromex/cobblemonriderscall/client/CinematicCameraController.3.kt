package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.client.MountedCameraTypeHandler
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import kotlin.jvm.JvmStatic
import net.minecraft.class_1297
import net.minecraft.class_243
import net.minecraft.class_310

object CinematicCameraController {
    private var state: State = State.Idle
    private var lastResolvedDistance: Float? = null
    private var lastResolvedAnchor: class_243? = null
    private var lastResolvedAnchorFrame: AnchorFrame? = null
    private var lastResolvedMountedDistance: Float? = null
    private var lastResolvedMountedAnchorFrame: AnchorFrame? = null

    @JvmStatic
    fun resolveDetachedDistance(vanillaPhysicalDistance: Float): Float {
        // Non-finite or negative input is passed straight back; nothing below would produce a
        // meaningful distance from it.
        if (!vanillaPhysicalDistance.isFinite() || vanillaPhysicalDistance < 0f) {
            return vanillaPhysicalDistance
        }

        val client = class_310.method_1551()
        if (!cameraEnabled(client)) return vanillaPhysicalDistance
        // Only applies when the camera is following the local player; spectating another entity
        // keeps vanilla behaviour.
        if (client.field_1773.method_19418().method_19331() != client.field_1724) return vanillaPhysicalDistance

        // The partial tick is clamped to 0..1 and a non-finite value becomes 0, so interpolation
        // progress never overshoots.
        val partialTick = client.field_1773.method_19418().method_55437()
            .takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?: 0f

        val current = state
        val stateResolved = when (current) {
            State.Idle -> null
            is State.AwaitingVehicle -> current.startDistance.resolve(vanillaPhysicalDistance)
            is State.SettlingMount -> current.startDistance.resolve(vanillaPhysicalDistance)
            is State.PrimingCamera -> current.startDistance.resolve(vanillaPhysicalDistance)
            is State.Entering -> {
                // A free 3D entry with no render orientation yet holds the last finite distance
                // rather than advancing the blend, so the camera does not jump while orientation
                // is unknown.
                if (current.free3d && currentRenderOrientation(client) == null) {
                    lastResolvedDistance
                        ?.takeIf { it.isFinite() }
                        ?: current.startDistance.resolve(vanillaPhysicalDistance)
                } else {
                    val progress = transitionProgress(current.elapsedTicks, partialTick)
                    interpolate(
                        current.startDistance.resolve(vanillaPhysicalDistance),
                        current.targetDistance.resolve(vanillaPhysicalDistance),
                        progress
                    )
                }
            }

            is State.Holding -> current.targetDistance.resolve(vanillaPhysicalDistance)
            is State.Retargeting -> {
                val progress = retargetProgress(current.elapsedTicks, partialTick)
                interpolate(
                    current.startDistance.resolve(vanillaPhysicalDistance),
                    current.targetDistance.resolve(vanillaPhysicalDistance),
                    progress
                )
            }

            is State.AwaitingReplacement -> {
                current.heldDistance.resolve(vanillaPhysicalDistance)
            }

            is State.Exiting -> {
                val progress = transitionProgress(current.elapsedTicks, partialTick)
                interpolate(
                    current.startDistance.resolve(vanillaPhysicalDistance),
                    exitTarget(current.restoreCameraType).resolve(vanillaPhysicalDistance),
                    progress
                )
            }

            is State.RestoringFront -> {
                val progress = transitionProgress(current.elapsedTicks, partialTick)
                // Blends from zero out to the vanilla distance; at progress 0.5 with vanilla 4.0
                // the result is 2.0.
                interpolate(0f, vanillaPhysicalDistance, progress)
            }
        }
        val pendingHandoff = pendingCameraHandoff()
        val mountedProfile = currentMountedProfile(client)

        // A pending handoff's start distance wins over the running state; the mounted profile
        // and then vanilla are the fallbacks.
        val resolved = pendingHandoff?.requestStartDistance?.resolve(vanillaPhysicalDistance)
            ?: stateResolved
            ?: resolveMountedProfileDistance(mountedProfile, vanillaPhysicalDistance, partialTick)
            ?: vanillaPhysicalDistance
        // A non-finite or negative result is never returned; vanilla's distance is used instead,
        // so a bad interpolation cannot push the camera to infinity or inside the anchor.
        if (!resolved.isFinite() || resolved < 0.0f) return vanillaPhysicalDistance

        val playingState = state
        // Marks that the priming state has produced a distance once; the flag only ever flips from
        // false to true.
        if (playingState is State.PrimingCamera && !playingState.distanceSampled) {
            state = playingState.copy(distanceSampled = true)
        }
        // The last distance is recorded only in states that control distance, so it can seed a
        // later free 3D entry.
        if (controlsDistance(state)) {
            lastResolvedDistance = resolved
        }
        if (mountedProfile != null || pendingHandoff != null) {
            // Mounted distance is remembered only outside first person, so a first-person frame
            // never overwrites the third-person value.
            if (!client.field_1690.method_31044().method_31034()) {
                lastResolvedMountedDistance = resolved
            }
        }
        return resolved
    }

    @JvmStatic
    fun resolveDetachedAnchor(vanillaAnchor: class_243): class_243 {
        // A non-finite vanilla anchor is returned unchanged rather than mixed into any transition.
        if (!isFiniteVector(vanillaAnchor)) return vanillaAnchor

        val client = class_310.method_1551()
        if (!cameraEnabled(client)) return vanillaAnchor
        if (client.field_1773.method_19418().method_19331() != client.field_1724) return vanillaAnchor

        val player = client.field_1724 ?: return vanillaAnchor
        val partialTick = client.field_1773.method_19418().method_55437()
            .takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f) ?: 0f
        val mountedProfile = currentMountedProfile(client)
        val pendingHandoff = pendingCameraHandoff()
        // Only a handoff that holds the profile of the currently controlled mount supplies the anchor.
        val sourceHandoff = pendingHandoff?.takeIf { pending ->
            controlledMountedPokemon(client)?.let(pending::holdsProfileFrom) == true
        }
        val handoffResolved = sourceHandoff?.let { pending ->
            resolvePendingHandoffAnchor(client, pending, vanillaAnchor)
        }

        // A handoff anchor for the controlled mount overrides every state; otherwise the state
        // decides.
        val resolved = if (handoffResolved != null) {
            handoffResolved
        } else {
            when (val current = state) {
                // Idle still honours a pending handoff that is not tied to the current mount.
                State.Idle -> resolvePendingHandoffAnchor(client, pendingHandoff, vanillaAnchor)
                is State.AwaitingVehicle -> {
                    current.startAnchor?.resolve(client, current.free3d) ?: vanillaAnchor
                }

                is State.SettlingMount -> {
                    current.startAnchor?.resolve(client, current.free3d) ?: vanillaAnchor
                }

                is State.PrimingCamera -> {
                    current.startAnchor?.resolve(client, current.free3d) ?: vanillaAnchor
                }

                is State.Entering -> {
                    val progress = transitionProgress(current.elapsedTicks, partialTick)
                    resolveAnchorTransition(
                        client,
                        current.startAnchor,
                        vanillaAnchor,
                        progress,
                        current.free3d
                    )
                }

                is State.Holding -> vanillaAnchor
                is State.Retargeting -> vanillaAnchor
                is State.AwaitingReplacement -> {
                    current.heldAnchor?.resolve(client, current.free3d) ?: vanillaAnchor
                }

                is State.Exiting -> {
                    val progress = transitionProgress(current.elapsedTicks, partialTick)
                    resolveAnchorTransition(
                        client,
                        current.startAnchor,
                        vanillaAnchor,
                        progress,
                        false
                    )
                }

                is State.RestoringFront -> vanillaAnchor
            }
        }

        // Any non-finite resolved anchor falls back to vanilla so the camera position stays
        // finite.
        if (!isFiniteVector(resolved)) return vanillaAnchor

        // The anchor counts as sampled only once the seat locator of the expected vehicle resolves.
        val playingState = state
        if (playingState is State.PrimingCamera && !playingState.anchorSampled) {
            val vehicle = player.method_5854() as? PokemonEntity
            if (playingState.matches(vehicle) && hasResolvedSeatLocator(vehicle, player)) {
                state = playingState.copy(anchorSampled = true)
            }
        }

        if (controlsDistance(state)) {
            lastResolvedAnchor = resolved
            captureAnchorFrame(client, resolved)?.let { frame ->
                lastResolvedAnchorFrame = if (!free3dOf(state) || frame.localDelta != null) {
                    frame
                } else {
                    AnchorFrame(resolved)
                }
            }
        }
        if (mountedProfile != null && !client.field_1690.method_31044().method_31034()) {
            captureAnchorFrame(client, resolved)?.let { frame ->
                lastResolvedMountedAnchorFrame = frame
            }
        }
        // Both handoff anchors are refreshed with the final value each frame, after state
        // bookkeeping.
        updatePendingHandoffAnchor(client, resolved)
        updateActiveHandoffAnchor(client, resolved)
        return resolved
    }

    internal fun shouldCaptureModelSize(entity: PokemonEntity): Boolean {
        val client = class_310.method_1551()
        val player = client.field_1724 ?: return false
        // Sampling is refused in first person, where the mount model is not drawn for this camera.
        if (!cameraEnabled(client) || client.field_1690.method_31044().method_31034()) return false
        // Requires the local player to ride this entity and be its controlling passenger.
        if (player.method_5854() !== entity || entity.method_5642() !== player) return false

        val gameTime = client.field_1687?.method_8510() ?: return false
        val current = state as? State.PrimingCamera
        // At most three diagonals are gathered while priming, and only one attempt per world tick.
        val priming = current != null && current.matches(entity) &&
                current.lastModelSamplingAttemptTick != gameTime &&
                current.modelDiagonals.size < 3
        if (priming && current != null) {
            // Allow at most one sample request per world tick.
            state = current.copy(lastModelSamplingAttemptTick = gameTime)
        }

        // Evaluated even when priming already requests a sample, so the mounted profile records
        // its attempt every time.
        val profile = markMountedProfileSamplingAttempt(client, entity)
        return priming || profile
    }

    internal fun acceptModelVisualDiagonal(entity: PokemonEntity, visualDiagonal: Float) {
        // Zero, negative or non-finite diagonals are discarded before any state change.
        if (!visualDiagonal.isFinite() || visualDiagonal <= 0f) return

        val client = class_310.method_1551()
        val player = client.field_1724 ?: return
        if (!cameraEnabled(client)) return
        if (player.method_5854() !== entity || entity.method_5642() !== player) return

        val gameTime = client.field_1687?.method_8510() ?: return
        val current = state as? State.PrimingCamera
        // A second sample in the same tick or beyond three samples is dropped; the mounted profile
        // still receives it below.
        if (current != null && current.matches(entity) &&
            current.lastModelSampleTick != gameTime &&
            current.modelDiagonals.size < 3
        ) {
            val diagonals = current.modelDiagonals + visualDiagonal
            state = current.copy(
                modelDiagonals = diagonals,
                lastModelSampleTick = gameTime
            )
        }
        acceptMountedProfileSample(client, entity, visualDiagonal, gameTime)
    }

    @JvmStatic
    fun onCobblemonCameraMount(passenger: class_1297, vehicle: PokemonEntity) {
        val client = class_310.method_1551()
        // The connection is synchronised before the early returns, so it also happens for other
        // passengers or a disabled camera.
        synchronizeConnection(client)
        if (!cameraEnabled(client) || passenger != client.field_1724) return

        val pendingUuid = vehicle.pokemon.uuid
        // The pending request observes this exact vehicle by identity, entity id and Pokémon UUID.
        val pendingAfterObservation = updatePendingObservation(pendingUuid) { request ->
            with(request) {
                copy(
                    observedPokemonUuid = vehicle.pokemon.uuid,
                    observedEntityId = vehicle.method_5628(),
                    observedPredicate = { candidate -> candidate === vehicle }
                )
            }
        }

        val current = state
        // When the awaited vehicle arrives, restore is armed and the captured camera type becomes
        // the unmounted type; no further handling applies.
        if (current is State.AwaitingVehicle && current.matches(vehicle)) {
            state = current.copy(restoreArmed = true)
            MountedCameraTypeHandler.setUnmountedCameraType(current.restoreCameraType)
            return
        }

        // Ignore mount callbacks while the perspective key is held.
        if (client.field_1690.field_1824.method_1434()) return

        val currentRestoreType = restoreTypeOf(current)
        // Remounting the vehicle already being controlled keeps the captured restore type rather
        // than adopting the current one.
        if (matchesControlledVehicle(current, vehicle) && currentRestoreType != null) {
            // Publish the captured restore type, then reassert the camera type the state requires.
            MountedCameraTypeHandler.setUnmountedCameraType(currentRestoreType)
            requiredCameraType(current)?.let { required -> switchCameraType(client, required) }
            return
        }

        // Otherwise a pending request, if any, supplies the unmounted camera type.
        pendingAfterObservation?.let { pending ->
            MountedCameraTypeHandler.setUnmountedCameraType(pending.restoreCameraType)
        }
    }

}
