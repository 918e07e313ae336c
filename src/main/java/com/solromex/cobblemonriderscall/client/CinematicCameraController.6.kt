package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.config.RidersCallClientConfigManager
import java.util.LinkedHashMap
import java.util.UUID
import net.minecraft.class_1297
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_5498
import net.minecraft.class_634

object CinematicCameraController {
    private var state: State = State.Idle
    private val pendingRequests = LinkedHashMap<Long, PendingRequest>()
    private var activeConnection: class_634? = null
    private var perspectiveKeyWasDown = false
    private var lastResolvedDistance: Float? = null
    private var lastResolvedAnchor: class_243? = null
    private var lastResolvedAnchorFrame: AnchorFrame? = null
    private var anchorTransition: AnchorTransition? = null
    private var pausedFree3dTransition: PausedFree3dTransition? = null
    private var lastResolvedMountedAnchorFrame: AnchorFrame? = null

    private fun resolvePendingHandoffAnchor(
        client: class_310,
        pending: PendingRequest?,
        vanillaAnchor: class_243,
    ): class_243 {
        if (pending == null) return vanillaAnchor
        val sourceVehicle = controlledMountedPokemon(client)
        // When the pending request holds the profile from the vehicle being ridden now, the
        // handoff starts from the camera already in use rather than from the vanilla eye position.
        if (sourceVehicle != null && pending.holdsProfileFrom(sourceVehicle)) {
            // With no cinematic state active there is no custom camera on screen, so the vanilla
            // anchor is what the player sees.
            if (state is State.Idle) return vanillaAnchor
            val resolved = pending.startAnchor?.let { it.resolve(client, free3d = free3dOf(state)) }
            // Falls back to the last rendered anchor, but only a finite one, so a NaN or infinite
            // vector never becomes the start of a handoff.
            return resolved ?: lastResolvedAnchor?.takeIf { it.isFiniteVector() } ?: vanillaAnchor
        }

        // Without a shared profile, the start anchor is resolved as a non-free-3D frame.
        val resolved = pending.startAnchor?.let { it.resolve(client, free3d = false) }
        return resolved ?: vanillaAnchor
    }

    private fun updatePendingHandoffAnchor(client: class_310, resolved: class_243) {
        if (!resolved.isFiniteVector()) return
        val currentKey = currentAnchorReferenceSnapshot(client)?.key ?: return
        // Only the newest request that can refresh from the current reference is updated; older
        // matching requests keep the anchor they already hold.
        val pendingEntry = pendingRequests.entries.lastOrNull { (_, pending) ->
            pending.canRefreshAnchorFrom(currentKey)
        } ?: return
        val frame = captureAnchorFrame(client, resolved) ?: return
        // In free 3D, a frame without a local delta is replaced by a plain world-position frame so
        // the stored anchor does not follow later movement of the reference.
        val stableFrame = if (free3dOf(state) && frame.localDelta == null) {
            AnchorFrame(resolved)
        } else {
            frame
        }
        pendingEntry.setValue(pendingEntry.value.copy(startAnchor = stableFrame))
    }

    private fun refreshUnmountedPendingAnchors(client: class_310) {
        // This refresh applies only on foot; while mounted, the handoff anchor is updated from the
        // resolved camera position instead.
        if (controlledMountedPokemon(client) != null) return

        val currentKey = currentAnchorReferenceSnapshot(client)?.key ?: return
        // A reference tied to a vehicle or Pokemon is not a plain player-eye reference, so nothing
        // is refreshed.
        if (currentKey.vehicleUuid != null || currentKey.pokemonUuid != null) return

        val anchor = currentPlayerEyeReference(client) ?: return
        val frame = captureAnchorFrame(client, anchor) ?: return
        for (entry in pendingRequests) {
            if (!entry.value.canRefreshAnchorFrom(currentKey)) continue
            entry.setValue(entry.value.copy(startAnchor = frame))
        }
    }

    private fun updateActiveHandoffAnchor(client: class_310, resolved: class_243) {
        if (!resolved.isFiniteVector()) return
        val currentKey = currentAnchorReferenceSnapshot(client)?.key ?: return
        val frame = captureAnchorFrame(client, resolved) ?: return
        when (val current = state) {
            is State.AwaitingVehicle -> if (current.startAnchor?.referenceKey?.matches(currentKey) == true) {
                state = current.copy(startAnchor = frame)
            }

            is State.SettlingMount -> if (current.startAnchor?.referenceKey?.matches(currentKey) == true) {
                state = current.copy(startAnchor = frame)
            }

            else -> Unit
        }
    }

    private fun handleLostVehicle(
        client: class_310,
        restoreCameraType: class_5498,
        heldDistance: DistanceOrigin,
        heldTargetDistance: DistanceOrigin.Target,
        lostPokemonUuid: UUID,
        lostVehicleUuid: UUID?,
    ) {
        val heldAnchor = captureAnchor(state)
        val heldFree3d = free3dOf(state)
        // A pending request may deliver a replacement mount, so the camera is held for up to 40
        // ticks instead of exiting at once.
        if (pendingRequests.isNotEmpty()) {
            state = State.AwaitingReplacement(
                restoreCameraType = restoreCameraType,
                heldDistance = heldDistance,
                heldTargetDistance = heldTargetDistance,
                heldAnchor = heldAnchor,
                lostPokemonUuid = lostPokemonUuid,
                lostVehicleUuid = lostVehicleUuid,
                free3d = heldFree3d,
                waitTicksRemaining = 40,
            )
            switchCameraType(client, class_5498.field_26665)
        } else {
            beginExit(client, restoreCameraType, heldDistance, heldAnchor)
        }
    }

    private fun abandonUnstableMount(
        client: class_310,
        restoreCameraType: class_5498,
        startDistance: DistanceOrigin,
        startAnchor: AnchorFrame?,
        holdingCamera: Boolean,
    ) {
        // A held camera has to animate back out. Otherwise nothing was shown yet, so the state and
        // the cached resolution are simply dropped.
        if (holdingCamera) {
            beginExit(client, restoreCameraType, startDistance, startAnchor)
        } else {
            state = State.Idle
            lastResolvedDistance = null
            lastResolvedAnchor = null
            lastResolvedAnchorFrame = null
            anchorTransition = null
        }
    }

    private fun beginExit(
        client: class_310,
        restoreCameraType: class_5498,
        startDistance: DistanceOrigin,
        startAnchor: AnchorFrame?,
    ) {
        // The exit transition always runs in third-person back view, whatever type is restored at
        // the end.
        switchCameraType(client, class_5498.field_26665)
        anchorTransition = null
        state = State.Exiting(restoreCameraType, startDistance, startAnchor, 0)
    }

    private fun finishExit(client: class_310, restoreCameraType: class_5498) {
        anchorTransition = null
        when (restoreCameraType) {
            class_5498.field_26664 -> {
                switchCameraType(client, class_5498.field_26664)
                state = State.Idle
                lastResolvedDistance = null
                lastResolvedAnchor = null
                lastResolvedAnchorFrame = null
            }

            class_5498.field_26665 -> {
                switchCameraType(client, class_5498.field_26665)
                state = State.Idle
                lastResolvedDistance = null
                lastResolvedAnchor = null
                lastResolvedAnchorFrame = null
            }

            class_5498.field_26666 -> {
                switchCameraType(client, class_5498.field_26666)
                // The front view is restored through a separate state, and the cached distance and
                // anchor stay set for that step.
                state = State.RestoringFront(ticksRemaining = 0)
            }
        }
    }

    private fun exitReplacementWaitIfFinished(client: class_310) {
        val current = state as? State.AwaitingReplacement ?: return
        // The wait continues while any request is pending. It ends only once the queue is empty.
        if (pendingRequests.isNotEmpty()) return

        val restoredVehicle = client.field_1724?.method_5854() as? PokemonEntity
        // If the player is back on the same lost vehicle, holding resumes with the held target
        // distance, without replaying the entry.
        if (current.matchesLostVehicle(restoredVehicle)) {
            anchorTransition = null
            state = State.Holding(
                pokemonUuid = current.lostPokemonUuid,
                vehicleUuid = current.lostVehicleUuid,
                restoreCameraType = current.restoreCameraType,
                targetDistance = current.heldTargetDistance,
                free3d = current.free3d,
            )
        } else {
            beginExit(client, current.restoreCameraType, current.heldDistance, current.heldAnchor)
        }
    }

    private fun synchronizeConnection(client: class_310) {
        val connection = client.method_1562()
        // Identity comparison means a reconnect that creates a new connection object resets
        // everything, even to the same server.
        if (connection === activeConnection) return

        // Nothing pending or active is carried over to a different connection.
        activeConnection = connection
        pendingRequests.clear()
        state = State.Idle
        lastResolvedDistance = null
        lastResolvedAnchor = null
        lastResolvedAnchorFrame = null
        anchorTransition = null
        pausedFree3dTransition = null
        clearMountedDistanceProfile()
        // The current key state is recorded so a perspective key held across the switch is not
        // read as a new press.
        perspectiveKeyWasDown = client.field_1690.field_1824.method_1434()
    }

    private fun cameraEnabled(client: class_310): Boolean =
        RidersCallClientConfigManager.current().cinematicCameraEnabled &&
            client.method_1562() != null &&
            client.field_1687 != null &&
            client.field_1724 != null

    private fun maySuppressCobblemonCamera(client: class_310, passenger: class_1297): Boolean =
        cameraEnabled(client) &&
            passenger === client.field_1724 &&
            !client.field_1690.field_1824.method_1434()

    private fun updatePendingObservation(
        expectedPokemonUuid: UUID?,
        update: (PendingRequest) -> PendingRequest,
    ): PendingRequest? {
        // When several requests expect the same Pokemon, only the most recently inserted one is
        // updated. Returns null if none match.
        val entry = pendingRequests.entries.lastOrNull { (_, pending) ->
            pending.expectedPokemonUuid == expectedPokemonUuid
        } ?: return null
        val updated = update(entry.value)
        entry.setValue(updated)
        return updated
    }

    private fun matchesControlledVehicle(current: State, vehicle: PokemonEntity): Boolean =
        when (current) {
            is State.AwaitingVehicle -> current.matches(vehicle)
            is State.SettlingMount -> current.matches(vehicle)
            is State.PrimingCamera -> current.matches(vehicle)
            is State.Entering -> current.matches(vehicle)
            is State.Holding -> current.matches(vehicle)
            is State.Retargeting -> current.matches(vehicle)
            is State.AwaitingReplacement -> current.matchesLostVehicle(vehicle)
            is State.Exiting,
            is State.RestoringFront,
            State.Idle,
            -> false
        }

    private fun reconcileFree3dLifecycle(client: class_310): Boolean {
        val vehicle = client.field_1724?.method_5854() as? PokemonEntity ?: return false
        val current = state
        if (!free3dOf(current) || !matchesControlledVehicle(current, vehicle)) return false
        // Only an explicit false from the native shouldRoll downgrades free 3D.
        if (currentNativeShouldRoll(vehicle) != false) return false
        return downgradeFree3dState(client, current, vehicle)
    }

    private fun downgradeFree3dState(
        client: class_310,
        current: State,
        vehicle: PokemonEntity,
    ): Boolean {
        if (!free3dOf(current) || !matchesControlledVehicle(current, vehicle)) return false
        // Keep the visible distance and rendered anchor so the downgrade does not jump.
        val visibleDistance = captureDistance(current)
        // Prefers the anchor rendered last frame, so the downgrade starts from what is on screen.
        // It falls back to re-resolving the captured anchor as non-free-3D.
        val visibleAnchor = lastResolvedAnchor
            ?.takeIf { it.isFiniteVector() }
            ?: captureAnchor(current)?.let { it.resolve(client, free3d = false) }
        val rebasedAnchor = visibleAnchor
            ?.let { anchor -> captureAnchorFrame(client, anchor) ?: AnchorFrame(anchor) }
            ?: captureAnchor(current)
        // The downgraded anchor is the new transition origin; older anchor transitions must
        // not continue resolving in the next frame.
        anchorTransition = null
        pausedFree3dTransition = null
        if (rebasedAnchor != null) {
            lastResolvedAnchorFrame = rebasedAnchor
            // The mounted frame is updated only when this vehicle has a mounted profile, so an
            // unprofiled mount does not overwrite it.
            if (currentMountedProfile(client, vehicle) != null) {
                lastResolvedMountedAnchorFrame = rebasedAnchor
            }
        }

        state = when (current) {
            is State.AwaitingVehicle -> current.copy(
                free3d = false,
                startDistance = visibleDistance,
                startAnchor = rebasedAnchor ?: current.startAnchor,
            )

            is State.SettlingMount -> current.copy(
                free3d = false,
                startDistance = visibleDistance,
                startAnchor = rebasedAnchor ?: current.startAnchor,
            )

            is State.PrimingCamera -> current.copy(
                free3d = false,
                startDistance = visibleDistance,
                startAnchor = rebasedAnchor ?: current.startAnchor,
            )

            is State.Entering -> current.copy(
                free3d = false,
                startDistance = visibleDistance,
                startAnchor = rebasedAnchor ?: current.startAnchor,
                ticksRemaining = 0,
            )

            is State.Holding -> current.copy(free3d = false)
            is State.Retargeting -> current.copy(free3d = false)

            is State.AwaitingReplacement -> current.copy(
                free3d = false,
                heldAnchor = rebasedAnchor ?: current.heldAnchor,
            )

            is State.Exiting,
            is State.RestoringFront,
            State.Idle,
            -> current
        }
        // True only when an entry was rebased, which tells the caller the entry restarted.
        return current is State.Entering
    }

    private fun currentNativeShouldRoll(vehicle: PokemonEntity): Boolean? {
        val controller = vehicle.ridingController ?: return null
        val context = controller.context ?: return null
        val behaviour = controller.behaviour ?: return null
        return runCatching {
            behaviour.shouldRoll(context.settings, context.state, vehicle)
        }.getOrNull()
    }
}
