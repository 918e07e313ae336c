package com.solromex.cobblemonriderscall.client

import java.util.LinkedHashMap
import java.util.UUID
import kotlin.jvm.JvmStatic
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_5498
import net.minecraft.class_634

object CinematicCameraController {
    private const val TRANSITION_TICKS = 16
    private const val RETARGET_TICKS = 12
    private const val FREE3D_ORIENTATION_GRACE_TICKS = 2
    private const val MODEL_SAMPLING_TICKS = 3
    private const val MOUNTED_MODEL_SAMPLING_ATTEMPTS = 6
    private const val MAX_REFERENCE_DISTANCE_SQUARED = 64.0 * 64.0
    private const val MOUNT_SYNC_TIMEOUT_TICKS = 40

    private var state: State = State.Idle
    private val pendingRequests = LinkedHashMap<Long, PendingRequest>()
    private var activeConnection: class_634? = null
    private var perspectiveKeyWasDown = false
    private var lastResolvedDistance: Float? = null
    private var lastResolvedAnchor: class_243? = null
    private var lastResolvedAnchorFrame: AnchorFrame? = null
    private var anchorTransition: AnchorTransition? = null
    private var pausedFree3dTransition: PausedFree3dTransition? = null
    private var mountedDistanceProfile: MountedDistanceProfile? = null
    private var lastResolvedMountedDistance: Float? = null
    private var lastResolvedMountedAnchorFrame: AnchorFrame? = null

    fun onRideRequested(
        client: class_310,
        requestId: Long,
        expectedPokemonUuid: UUID
    ) {
        synchronizeConnection(client)
        if (!cameraEnabled(client)) return
        // A running cinematic state already knows which perspective to restore; capturing the live
        // one instead would store the cinematic view itself as the restore target.
        val inheritedRestoreType = restoreTypeOf(state)
        val visualCameraType = client.field_1690.method_31044()
        val restoreCameraType = inheritedRestoreType ?: captureUnmountedCameraType(client)
        synchronizeMountedDistanceProfile(client)
        val sourceVehicle = controlledMountedPokemon(client)
        val profileOrigin = captureMountedProfileDistance(client)
        // The profile distance is only a valid start when the mounted profile is actually on
        // screen; otherwise the start falls back to the default for the visual perspective.
        val profileStartDistance = profileOrigin.takeIf { mountedProfileVisible(client) }
        val requestStartDistance = profileStartDistance ?: initialDistance(visualCameraType)
        val startAnchor = captureRequestAnchor(client)
        pendingRequests[requestId] = PendingRequest(
            expectedPokemonUuid,
            restoreCameraType,
            visualCameraType,
            startAnchor,
            requestStartDistance,
            profileStartDistance,
            sourceVehicle?.pokemon?.uuid,
            sourceVehicle?.method_5667(),
            startAnchor?.referenceKey
        )
    }

    fun onRideFailed(client: class_310, requestId: Long) {
        synchronizeConnection(client)
        val pending = pendingRequests[requestId] ?: return
        val controlledVehicle = controlledMountedPokemon(client)
        // Only a request that captured its start from this same vehicle may reseed the profile and
        // running transition; requests from another vehicle or on foot leave them untouched.
        if (controlledVehicle != null && pending.holdsProfileFrom(controlledVehicle)) {
            synchronizeMountedDistanceProfile(client)
            currentMountedProfile(client, controlledVehicle)?.let { profile ->
                mountedDistanceProfile = profile.copy(
                    startDistance = pending.profileStartDistance ?: profile.startDistance,
                    elapsedTicks = 0
                )
            }
            when (val current = state) {
                is State.PrimingCamera -> {
                    if (current.matches(controlledVehicle)) {
                        state = current.copy(
                            startDistance = pending.profileStartDistance ?: current.startDistance,
                            startAnchor = pending.startAnchor ?: current.startAnchor
                        )
                    }
                }

                // The failed request interrupted a running transition: restart entering from the held camera.
                is State.Entering,
                is State.Retargeting,
                is State.AwaitingReplacement -> {
                    val target = targetDistanceOf(current)
                    val restoreCameraType = restoreTypeOf(current)
                    if (matchesControlledVehicle(current, controlledVehicle) && target != null && restoreCameraType != null) {
                        state = State.Entering(
                            controlledVehicle.pokemon.uuid,
                            controlledVehicle.method_5667(),
                            restoreCameraType,
                            pending.profileStartDistance ?: captureDistance(current),
                            target,
                            pending.startAnchor ?: captureAnchor(current),
                            free3dOf(current),
                            0
                        )
                        anchorTransition = null
                        pausedFree3dTransition = null
                    }
                }

                else -> Unit
            }
        }
        pendingRequests.remove(requestId)
        // A failed request that leaves no mounted vehicle but had shown the mounted profile camera
        // must animate back out, not snap to the restore perspective.
        if (state == State.Idle && pending.profileStartDistance != null && controlledVehicle == null) {
            beginExit(
                client = client,
                restoreCameraType = pending.restoreCameraType,
                startDistance = pending.profileStartDistance,
                startAnchor = pending.startAnchor
            )
        } else {
            exitReplacementWaitIfFinished(client)
        }
    }

    fun cancelPendingRequests(client: class_310) {
        synchronizeConnection(client)
        pendingRequests.clear()
        exitReplacementWaitIfFinished(client)
    }

    fun onRideSucceeded(
        client: class_310,
        requestId: Long,
        expectedPokemonUuid: UUID,
        expectedEntityUuid: UUID
    ) {
        synchronizeConnection(client)
        if (!cameraEnabled(client)) return
        val pending = pendingRequests[requestId] ?: return
        // A success for a different Pokemon than the request expected is stale; the request is
        // dropped without touching the camera state.
        if (pending.expectedPokemonUuid != expectedPokemonUuid) {
            pendingRequests.remove(requestId)
            return
        }
        synchronizeMountedDistanceProfile(client)
        val previousState = state
        val hadCinematicCamera = controlsDistance(previousState)
        val liveVehicle = controlledMountedPokemon(client)
            ?.takeIf {
                it.method_5667() == expectedEntityUuid && it.pokemon.uuid == expectedPokemonUuid
            }
        val liveProfile = liveVehicle?.let { currentMountedProfile(client, it) }
        val liveProfileStartDistance = liveProfile
            ?.let { captureMountedProfileDistance(client) }
            ?.takeIf { mountedProfileVisible(client) }
        // Records whether any mounted camera control was live before this mount, so the next
        // vehicle can continue from it rather than start a fresh entry.
        val hadLiveMountedCameraControl = hadCinematicCamera ||
            liveProfileStartDistance != null ||
            pending.profileStartDistance != null
        // Start distance priority: the running cinematic camera, then the live visible profile,
        // then what the request captured.
        val startDistance = when {
            hadCinematicCamera -> captureDistance(previousState)
            liveProfileStartDistance != null -> liveProfileStartDistance

            else -> pending.profileStartDistance ?: pending.requestStartDistance
        }
        val startAnchor = when {
            hadCinematicCamera -> captureAnchor(previousState)
            liveProfileStartDistance != null -> pending.startAnchor ?: lastResolvedMountedAnchorFrame
            else -> pending.startAnchor
        }
        // An in-progress target wins so a chained mount keeps its retargeted distance; the live
        // profile and then the default cover the fresh case.
        val targetDistance = targetDistanceOf(previousState)
            ?: liveProfile?.targetDistance
            ?: defaultTargetDistance()
        state = State.AwaitingVehicle(
            expectedPokemonUuid,
            expectedEntityUuid,
            restoreTypeOf(previousState) ?: pending.restoreCameraType,
            startDistance,
            startAnchor,
            MOUNT_SYNC_TIMEOUT_TICKS,
            hadLiveMountedCameraControl,
            targetDistance,
            pending.mountHandlerEntityUuid == expectedEntityUuid,
            pending.passengerAddedEntityUuid == expectedEntityUuid,
            pending.nativeSynchronizedEntityUuid == expectedEntityUuid,
            pending.nativeSynchronizedEntityUuid == expectedEntityUuid &&
                pending.nativeFree3d
        )
        // Removed last so the pending data stays readable while the new state is built.
        pendingRequests.remove(requestId)
    }

    // True while a first-person ride request or mount still waits to hand the camera over.
    @JvmStatic
    fun shouldResolveFirstPersonHandoff(): Boolean {
        val client = class_310.method_1551()
        // The handoff only matters while the player currently sees first person.
        if (!cameraEnabled(client) || !client.field_1690.method_31044().method_31034()) return false
        // A first-person request started on foot still waiting for its mount needs the handoff
        // even before any state exists.
        if (pendingRequests.values.any {
                it.sourceVehicleUuid == null &&
                    it.visualCameraType == class_5498.field_26664 &&
                    it.canHoldCameraHandoff()
            }
        ) {
            return true
        }
        return when (val current = state) {
            is State.AwaitingVehicle ->
                !current.holdingCamera && current.restoreCameraType == class_5498.field_26664

            is State.SettlingMount ->
                !current.holdingCamera && current.restoreCameraType == class_5498.field_26664

            is State.PrimingCamera -> current.restoreCameraType == class_5498.field_26664
            else -> false
        }
    }

    /**
     * multiplierHundredths scales the automatic distance in hundredths, so 150 means 1.5 times.
     */
    fun refreshCurrentMountTarget(client: class_310, multiplierHundredths: Int): TargetRefreshResult {
        synchronizeConnection(client)
        if (!cameraEnabled(client)) return TargetRefreshResult(false, false)
        synchronizeMountedDistanceProfile(client)
        val vehicle = controlledMountedPokemon(client) ?: return TargetRefreshResult(false, false)
        val profile = currentMountedProfile(client, vehicle) ?: return TargetRefreshResult(false, false)
        // The profile is retargeted even when no cinematic state follows this vehicle, so a later
        // entry uses the new multiplier.
        mountedDistanceProfile = retargetMountedProfile(
            profile,
            profile.targetDistance.automaticDistance,
            multiplierHundredths
        )
        val current = state
        val currentTarget = when (current) {
            is State.Holding -> if (current.matches(vehicle)) current.targetDistance else null
            is State.Retargeting -> if (current.matches(vehicle)) current.targetDistance else null
            else -> null
        }
        if (currentTarget != null) {
            val nextTarget = currentTarget.withMultiplier(multiplierHundredths)
            // Unchanged distance leaves the state alone, so a repeat refresh does not restart an
            // ongoing transition.
            if (nextTarget.distance != currentTarget.distance) {
                // Retargeting starts from the current captured distance with elapsed ticks reset,
                // so the camera glides from where it is now.
                state = when (current) {
                    is State.Holding -> State.Retargeting(
                        current.pokemonUuid,
                        current.vehicleUuid,
                        current.restoreCameraType,
                        captureDistance(current),
                        nextTarget,
                        current.free3d,
                        0
                    )

                    is State.Retargeting -> current.copy(
                        startDistance = captureDistance(current),
                        targetDistance = nextTarget,
                        elapsedTicks = 0
                    )

                    else -> current
                }
            }
        }
        // The new distance is reported visible only in third person and only when no transition or
        // handoff owns the camera at this moment.
        val visibleNow = !client.field_1690.method_31044().method_31034() && when (val currentState = state) {
            State.Idle -> true
            is State.AwaitingVehicle -> !currentState.holdingCamera
            is State.SettlingMount -> !currentState.holdingCamera
            is State.Holding -> currentState.matches(vehicle)
            is State.Retargeting -> currentState.matches(vehicle)
            is State.PrimingCamera,
            is State.Entering,
            is State.AwaitingReplacement,
            is State.Exiting,
            is State.RestoringFront -> false
        }
        return TargetRefreshResult(true, visibleNow)
    }

    @JvmStatic
    fun onNativeMountSynchronized(
        client: class_310,
        expectedPokemonUuid: UUID,
        expectedEntityUuid: UUID,
        free3d: Boolean
    ) {
        synchronizeConnection(client)
        if (!cameraEnabled(client)) return
        // Pending requests record the sync too, because it may arrive before the ride success
        // turns them into an awaiting state.
        updatePendingObservation(expectedPokemonUuid) { pending ->
            pending.copy(
                nativeSynchronizedEntityUuid = expectedEntityUuid,
                nativeFree3d = free3d
            )
        }
        val current = state as? State.AwaitingVehicle ?: return
        // Only a sync for the exact awaited Pokemon and entity counts; a late sync from an earlier
        // mount must not flag the new one.
        if (current.expectedPokemonUuid == expectedPokemonUuid && current.expectedEntityUuid == expectedEntityUuid) {
            state = current.copy(
                nativeSynchronized = true,
                nativeFree3d = free3d
            )
        }
    }

}
