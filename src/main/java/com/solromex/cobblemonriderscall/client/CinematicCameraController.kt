package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.OrientationControllable
import com.cobblemon.mod.common.client.MountedCameraTypeHandler
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.duck.RidePassenger
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.config.CameraDistanceProfiles
import com.solromex.cobblemonriderscall.config.RidersCallClientConfigManager
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import net.minecraft.class_1297
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_5498
import net.minecraft.class_634
import net.minecraft.class_638
import net.minecraft.class_746
import org.joml.Quaternionf
import org.joml.Vector3d

/**
 * Single client-side state machine; the cached last-resolved values carry the visible camera
 * across state changes, so they must be updated whenever a frame is rendered.
 */
/**
 * Camera state machine for riding a Pokemon: a mount first waits in AwaitingVehicle, then moves to
 * SettlingMount once the vehicle is confirmed.
 */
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
                nativeMountSynchronized = true,
                free3d = free3d
            )
        }
    }

    fun tick(client: class_310) {
        synchronizeConnection(client)
        synchronizeMountedDistanceProfile(client)
        val perspectiveKeyDown = client.field_1690.field_1824.method_1434()
        // Edge detection: only the tick where the key goes from up to down counts, so holding the
        // key cancels once rather than every tick.
        val perspectiveKeyPressed = perspectiveKeyDown && !perspectiveKeyWasDown
        perspectiveKeyWasDown = perspectiveKeyDown
        // A fresh perspective key press cancels any cinematic camera work in progress.
        if (perspectiveKeyPressed && (state !is State.Idle || pendingRequests.isNotEmpty())) {
            retargetMountedProfileFromCinematicDistance()
            pendingRequests.clear()
            state = State.Idle
            lastResolvedDistance = null
            lastResolvedAnchor = null
            lastResolvedAnchorFrame = null
            anchorTransition = null
            pausedFree3dTransition = null
            return
        }
        // Unlike the key cancel, disabling drops the mounted distance profile too, leaving nothing
        // to hand back later.
        if (!cameraEnabled(client)) {
            pendingRequests.clear()
            state = State.Idle
            lastResolvedDistance = null
            lastResolvedAnchor = null
            lastResolvedAnchorFrame = null
            anchorTransition = null
            pausedFree3dTransition = null
            clearMountedDistanceProfile()
            return
        }
        // With no local player nothing below can resolve a vehicle, so the state is left untouched
        // until one exists.
        val player = client.field_1724 ?: return
        refreshUnmountedPendingAnchors(client)
        // When the free 3D lifecycle rebased an entry this tick, the entry restarts on the next
        // tick from its new origin.
        val enteringRebased = reconcileFree3dLifecycle(client)
        // A paused free 3D transition only means something during Entering; any other state
        // discards it so it cannot resume a stale entry later.
        if (state !is State.Entering) {
            pausedFree3dTransition = null
        }
        if (enteringRebased) {
            return
        }
        // Wait while a pending request still holds the distance profile of the currently ridden mount.
        val sourceHandoffHeld = controlledMountedPokemon(client)?.let { vehicle ->
            pendingRequests.values.any { it.holdsProfileFrom(vehicle) }
        } ?: false
        if (sourceHandoffHeld) {
            return
        }
        when (val current = state) {
            State.Idle -> Unit
            is State.AwaitingVehicle -> {
                val vehicle = player.method_5854() as? PokemonEntity
                val awaiting = if (
                    !current.passengerAddedObserved &&
                    current.matches(vehicle) &&
                    vehicle != null &&
                    vehicle.method_5642() === player
                ) {
                    // The press is only counted once the player is both a listed passenger and has
                    // a seat, so readiness waits for the full passenger add.
                    if (vehicle.method_5685().any { it === player } && vehicle.getSeatForPassenger(player) != null) {
                        current.copy(passengerAddedObserved = true).also { state = it }
                    } else {
                        current
                    }
                } else {
                    current
                }
                // Readiness is checked before the countdown, so a vehicle that becomes ready on
                // the last tick still proceeds instead of timing out.
                if (awaiting.isReady(vehicle, player)) {
                    state = State.SettlingMount(
                        awaiting.expectedPokemonUuid,
                        awaiting.expectedEntityUuid,
                        awaiting.restoreCameraType,
                        captureDistance(awaiting),
                        captureAnchor(awaiting),
                        awaiting.remainingTicks,
                        awaiting.holdingCamera,
                        awaiting.fallbackTargetDistance,
                        awaiting.free3d
                    )
                    return
                }
                // Countdowns only advance while the game is not paused, so a paused game never
                // times out a request.
                if (!client.method_1493()) {
                    // A value of 1 or less means this is the final tick; a camera already taken
                    // over is eased back, otherwise the controller just drops to Idle.
                    if (awaiting.remainingTicks <= 1) {
                        if (awaiting.holdingCamera) {
                            beginExit(client, awaiting.restoreCameraType, awaiting.startDistance, awaiting.startAnchor)
                        } else {
                            state = State.Idle
                            lastResolvedDistance = null
                            lastResolvedAnchor = null
                        }
                    } else {
                        state = awaiting.copy(remainingTicks = awaiting.remainingTicks - 1)
                    }
                }
            }
            is State.SettlingMount -> {
                val vehicle = player.method_5854() as? PokemonEntity
                // Settling needs the same vehicle with the player as its controlling passenger;
                // losing either abandons the mount.
                if (vehicle != null && current.matches(vehicle) && vehicle.method_5642() === player) {
                    if (!client.method_1493()) {
                        // On the last settling tick the mount counts as unstable; any earlier tick
                        // moves straight on to priming.
                        if (current.remainingTicks <= 1) {
                            abandonUnstableMount(
                                client,
                                current.restoreCameraType,
                                current.startDistance,
                                current.startAnchor,
                                current.holdingCamera
                            )
                        } else {
                            beginPriming(client, current, vehicle)
                        }
                    }
                } else {
                    abandonUnstableMount(
                        client,
                        current.restoreCameraType,
                        current.startDistance,
                        current.startAnchor,
                        current.holdingCamera
                    )
                }
            }
            is State.PrimingCamera -> {
                val vehicle = player.method_5854() as? PokemonEntity
                if (vehicle != null && current.matches(vehicle) && vehicle.method_5642() === player) {
                    if (!client.method_1493()) {
                        // Model size counts as ready after three diagonal samples, or after three
                        // sampling ticks even with fewer, so a model that never reports a size
                        // cannot stall priming.
                        val modelSizeReady = current.modelDiagonals.size >= PokemonModelFraming.REQUIRED_SAMPLES || current.samplingTicks >= MODEL_SAMPLING_TICKS
                        // Orientation is only required for free 3D; other modes pass this check.
                        val orientationReady = !current.free3d || currentRenderOrientation(client) != null
                        val seatLocatorReady = hasResolvedSeatLocator(vehicle, player)
                        if (current.distanceSampled && current.anchorSampled && modelSizeReady &&
                            orientationReady && seatLocatorReady
                        ) {
                            // The target distance is framed once from the sampled diagonals here
                            // and then stays fixed for the entry and hold.
                            state = State.Entering(
                                current.pokemonUuid,
                                current.vehicleUuid,
                                current.restoreCameraType,
                                current.startDistance,
                                framedTargetDistance(vehicle, current.modelDiagonals),
                                current.startAnchor,
                                current.free3d,
                                0
                            )
                        } else if (current.remainingTicks <= 1) {
                            // Timing out while priming exits from the distance and anchor sampled
                            // so far, not from the original start values.
                            beginExit(client, current.restoreCameraType, captureDistance(current), captureAnchor(current))
                        } else {
                            state = current.copy(
                                remainingTicks = current.remainingTicks - 1,
                                samplingTicks = current.samplingTicks + 1
                            )
                        }
                    }
                } else {
                    handleLostVehicle(
                        client,
                        current.restoreCameraType,
                        captureDistance(current),
                        current.targetDistance,
                        current.pokemonUuid,
                        current.vehicleUuid
                    )
                }
            }
            is State.Entering -> {
                val vehicle = player.method_5854() as? PokemonEntity
                // matches also fails on a null vehicle, so dismounting goes through the
                // lost-vehicle path.
                if (!current.matches(vehicle)) {
                    handleLostVehicle(
                        client,
                        current.restoreCameraType,
                        captureDistance(current),
                        current.targetDistance,
                        current.pokemonUuid,
                        current.vehicleUuid
                    )
                } else if (current.free3d && currentRenderOrientation(client) == null) {
                    // Freeze the entry while the render orientation is missing; give up on free 3D after a second miss.
                    val existingPause = pausedFree3dTransition?.takeIf { it.matches(current) }
                    // The first missing tick pauses the entry; the second in a row gives up free
                    // 3D for this vehicle.
                    val missingTicks = (existingPause?.missingTicks ?: 0) + 1
                    if (missingTicks >= FREE3D_ORIENTATION_GRACE_TICKS) {
                        // With no vehicle there is nothing to downgrade, so the state waits
                        // unchanged for the next tick.
                        if (vehicle == null) {
                            return
                        }
                        downgradeFree3dState(client, current, vehicle)
                        return
                    }
                    // The paused origin prefers the last resolved distance and anchor, falling
                    // back to the entry start when they are missing or not finite, so a resumed
                    // entry starts where the camera actually was.
                    pausedFree3dTransition = if (existingPause == null) {
                        PausedFree3dTransition(
                            current.pokemonUuid,
                            current.vehicleUuid,
                            lastResolvedDistance?.takeIf { it.isFinite() }?.let { DistanceOrigin.Fixed(it) }
                                ?: current.startDistance,
                            lastResolvedAnchor?.takeIf { it.isFiniteVector() }?.let { AnchorFrame(it) }
                                ?: current.startAnchor,
                            missingTicks
                        )
                    } else {
                        existingPause.copy(missingTicks = missingTicks)
                    }
                    // Dropping the anchor transition keeps an in-progress anchor blend from
                    // running on while paused.
                    anchorTransition = null
                } else if (!client.method_1493()) {
                    val paused = pausedFree3dTransition?.takeIf { it.matches(current) }
                    if (paused != null) {
                        // Restart the entry from where the paused transition left off.
                        pausedFree3dTransition = null
                        anchorTransition = null
                        // Resetting the elapsed ticks to 0 replays the whole 16-tick entry from
                        // the paused origin rather than jumping ahead.
                        state = current.copy(
                            startDistance = paused.startDistance,
                            startAnchor = paused.startAnchor,
                            elapsedTicks = 0
                        )
                        return
                    }
                    val nextTick = current.elapsedTicks + 1
                    // The entry lasts 16 unpaused ticks: elapsed ticks 0 to 15, and the step that
                    // would reach 16 switches to Holding.
                    state = if (nextTick >= TRANSITION_TICKS) {
                        anchorTransition = null
                        pausedFree3dTransition = null
                        State.Holding(
                            current.pokemonUuid,
                            current.vehicleUuid,
                            current.restoreCameraType,
                            current.targetDistance,
                            current.free3d
                        )
                    } else {
                        current.copy(elapsedTicks = nextTick)
                    }
                }
            }
            is State.Holding -> {
                val vehicle = player.method_5854() as? PokemonEntity
                if (!current.matches(vehicle)) {
                    // While holding, the camera is already at the target, so the target distance
                    // serves as both the current and the target distance.
                    handleLostVehicle(
                        client,
                        current.restoreCameraType,
                        current.targetDistance,
                        current.targetDistance,
                        current.pokemonUuid,
                        current.vehicleUuid
                    )
                }
            }
            is State.Retargeting -> {
                val vehicle = player.method_5854() as? PokemonEntity
                if (vehicle != null && current.matches(vehicle) && vehicle.method_5642() === player) {
                    if (!client.method_1493()) {
                        val nextTick = current.elapsedTicks + 1
                        // A retarget blends over 12 ticks, shorter than the 16-tick entry and
                        // exit.
                        state = if (nextTick >= RETARGET_TICKS) {
                            State.Holding(
                                current.pokemonUuid,
                                current.vehicleUuid,
                                current.restoreCameraType,
                                current.targetDistance,
                                current.free3d
                            )
                        } else {
                            current.copy(elapsedTicks = nextTick)
                        }
                    }
                } else {
                    handleLostVehicle(
                        client,
                        current.restoreCameraType,
                        captureDistance(current),
                        current.targetDistance,
                        current.pokemonUuid,
                        current.vehicleUuid
                    )
                }
            }
            is State.AwaitingReplacement -> {
                // Third person back is forced every tick while waiting, so the view cannot drift
                // during the handoff.
                switchCameraType(client, class_5498.field_26665)
                if (pendingRequests.isEmpty()) {
                    exitReplacementWaitIfFinished(client)
                } else if (!client.method_1493()) {
                    // When the wait runs out, the remaining requests are dropped before leaving,
                    // so none of them can revive the replacement.
                    if (current.remainingTicks <= 1) {
                        pendingRequests.clear()
                        exitReplacementWaitIfFinished(client)
                    } else {
                        state = current.copy(remainingTicks = current.remainingTicks - 1)
                    }
                }
            }
            is State.Exiting -> {
                switchCameraType(client, class_5498.field_26665)
                if (!client.method_1493()) {
                    val nextTick = current.elapsedTicks + 1
                    // The exit also lasts 16 unpaused ticks before the saved camera type is
                    // restored.
                    if (nextTick >= TRANSITION_TICKS) {
                        finishExit(client, current.restoreCameraType)
                    } else {
                        state = current.copy(elapsedTicks = nextTick)
                    }
                }
            }
            is State.RestoringFront -> {
                // Third person front is reapplied every tick until the 16-tick restore ends, after
                // which the resolved distance and anchor are cleared.
                switchCameraType(client, class_5498.field_26666)
                if (!client.method_1493()) {
                    val nextTick = current.elapsedTicks + 1
                    if (nextTick >= TRANSITION_TICKS) {
                        state = State.Idle
                        lastResolvedDistance = null
                        lastResolvedAnchor = null
                        lastResolvedAnchorFrame = null
                        anchorTransition = null
                    } else {
                        state = current.copy(elapsedTicks = nextTick)
                    }
                }
            }
        }
    }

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
        if (!vanillaAnchor.isFiniteVector()) return vanillaAnchor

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
        if (!resolved.isFiniteVector()) return vanillaAnchor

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
                current.modelDiagonals.size < PokemonModelFraming.REQUIRED_SAMPLES
        if (priming && current != null) {
            // Allow at most one sample request per world tick.
            state = current.copy(lastModelSamplingAttemptTick = gameTime)
        }

        // Evaluated even when priming already requests a sample, so the mounted profile records
        // its attempt every time.
        val profileSampling = markMountedProfileSamplingAttempt(client, entity)
        return priming || profileSampling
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
            current.modelDiagonals.size < PokemonModelFraming.REQUIRED_SAMPLES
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

        // The pending request observes this exact vehicle by its entity UUID.
        val pendingAfterObservation = updatePendingObservation(vehicle.pokemon.uuid) { request ->
            with(request) {
                copy(
                    mountHandlerEntityUuid = vehicle.method_5667()
                )
            }
        }

        val current = state
        // When the awaited vehicle arrives, the mount handler observation is recorded and the
        // captured camera type becomes the unmounted type; no further handling applies.
        if (current is State.AwaitingVehicle && current.matches(vehicle)) {
            state = current.copy(mountHandlerObserved = true)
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

    @JvmStatic
    fun onPokemonPassengerAdded(passenger: class_1297, vehicle: PokemonEntity) {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        // Only the local player mounting this exact vehicle counts; other passengers or a stale
        // vehicle reference are ignored.
        if (!cameraEnabled(client) || passenger !== client.field_1724 || passenger.method_5854() !== vehicle) return
        val rider = passenger as class_746
        // The rider must also appear in the vehicle's passenger list, not just point at it as its
        // vehicle, before the seat is trusted.
        if (vehicle.method_5685().none { it === rider }) return
        if (vehicle.getSeatForPassenger(passenger) == null) return

        synchronizeMountedDistanceProfile(client)

        // Records the added passenger on any pending request for this Pokémon, so a later ride
        // success can count it as observed.
        updatePendingObservation(vehicle.pokemon.uuid) {
            it.copy(passengerAddedEntityUuid = vehicle.method_5667())
        }

        val current = state
        // A mount that was still awaited now holds the camera, which makes a later dismount switch
        // back to the third-person type.
        if (current is State.AwaitingVehicle && current.matches(vehicle)) {
            state = current.copy(holdingCamera = true)
        }
    }

    private fun hasResolvedSeatLocator(vehicle: PokemonEntity?, passenger: class_1297): Boolean {
        val seat = vehicle?.getSeatForPassenger(passenger) ?: return false
        val delegate = vehicle.delegate as? PokemonClientDelegate ?: return false
        // The seat counts as resolved only once the client delegate has a state for its locator;
        // until then there is no anchor to frame.
        return delegate.locatorStates.containsKey(seat.locator)
    }

    @JvmStatic
    fun shouldSuppressCobblemonMountCamera(passenger: class_1297, vehicle: PokemonEntity): Boolean {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (!maySuppressCobblemonCamera(client, passenger)) return false
        // A pending request for this Pokémon suppresses the mount camera before any state exists
        // for it.
        if (pendingRequests.values.any { it.expectedPokemonUuid == vehicle.pokemon.uuid }) return true
        val current = state
        return if (current is State.AwaitingVehicle) current.matches(vehicle) else matchesControlledVehicle(current, vehicle)
    }

    @JvmStatic
    fun shouldSuppressCobblemonDismountCamera(passenger: class_1297, vehicle: PokemonEntity): Boolean {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (!maySuppressCobblemonCamera(client, passenger)) return false
        // A request still holding a profile from this vehicle suppresses its dismount camera,
        // whatever the current state.
        if (pendingRequests.values.any { it.holdsProfileFrom(vehicle) }) return true
        return when (val current = state) {
            is State.AwaitingVehicle -> current.holdingCamera || current.matches(vehicle)
            is State.SettlingMount -> current.holdingCamera || current.matches(vehicle)
            is State.AwaitingReplacement -> current.matchesLostVehicle(vehicle)
            else -> matchesControlledVehicle(current, vehicle)
        }
    }

    @JvmStatic
    fun shouldSuppressCobblemonTransitionCamera(passenger: class_1297): Boolean {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (!maySuppressCobblemonCamera(client, passenger)) return false
        val currentVehicle = client.field_1724?.method_5854() as? PokemonEntity
        if (currentVehicle != null && pendingRequests.values.any {
                it.expectedPokemonUuid == currentVehicle.pokemon.uuid || it.holdsProfileFrom(currentVehicle)
            }) return true
        // Once idle or restoring the front view, control is handed back and the transition camera
        // is no longer suppressed.
        return state != State.Idle && state !is State.RestoringFront
    }

    @JvmStatic
    fun onCobblemonCameraDismount(passenger: class_1297, vehicle: PokemonEntity) {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (!cameraEnabled(client) || passenger !== client.field_1724) return
        // While the perspective-toggle key is held, the player's own camera change wins and no
        // forced switch is applied.
        if (client.field_1690.field_1824.method_1434()) return
        when (val current = state) {
            is State.Entering -> if (current.vehicleUuid == vehicle.method_5667()) {
                handleLostVehicle(
                    client,
                    current.restoreCameraType,
                    captureDistance(current),
                    current.targetDistance,
                    current.pokemonUuid,
                    current.vehicleUuid
                )
            }
            is State.PrimingCamera -> if (current.vehicleUuid == vehicle.method_5667()) {
                handleLostVehicle(
                    client,
                    current.restoreCameraType,
                    captureDistance(current),
                    current.targetDistance,
                    current.pokemonUuid,
                    current.vehicleUuid
                )
            }
            is State.Holding -> if (current.vehicleUuid == vehicle.method_5667()) {
                // Holding has already reached its target, so the target serves as both the
                // captured distance and the goal.
                handleLostVehicle(
                    client,
                    current.restoreCameraType,
                    current.targetDistance,
                    current.targetDistance,
                    current.pokemonUuid,
                    current.vehicleUuid
                )
            }
            is State.Retargeting -> if (current.vehicleUuid == vehicle.method_5667()) {
                handleLostVehicle(
                    client,
                    current.restoreCameraType,
                    captureDistance(current),
                    current.targetDistance,
                    current.pokemonUuid,
                    current.vehicleUuid
                )
            }
            is State.AwaitingVehicle -> when {
                current.matches(vehicle) -> abandonUnstableMount(
                    client,
                    current.restoreCameraType,
                    current.startDistance,
                    current.startAnchor,
                    holdingCamera = current.holdingCamera
                )
                // A dismount of another vehicle while holding still forces the third-person type,
                // so the held view is not lost.
                current.holdingCamera -> switchCameraType(client, class_5498.field_26665)
            }
            is State.SettlingMount -> when {
                current.matches(vehicle) -> abandonUnstableMount(
                    client,
                    current.restoreCameraType,
                    current.startDistance,
                    current.startAnchor,
                    holdingCamera = current.holdingCamera
                )
                current.holdingCamera -> switchCameraType(client, class_5498.field_26665)
            }
            is State.AwaitingReplacement, is State.Exiting -> switchCameraType(client, class_5498.field_26665)
            is State.RestoringFront -> switchCameraType(client, class_5498.field_26666)
            State.Idle -> Unit
        }
    }

    @JvmStatic
    fun onCobblemonCameraTransition(passenger: class_1297) {
        val client = class_310.method_1551()
        synchronizeConnection(client)
        if (!cameraEnabled(client) || passenger !== client.field_1724) return
        if (client.field_1690.field_1824.method_1434()) return
        // A state that needs no particular camera type returns null and leaves the camera alone.
        requiredCameraType(state)?.let { switchCameraType(client, it) }
    }

    private fun beginPriming(
        client: class_310,
        settling: State.SettlingMount,
        vehicle: PokemonEntity,
    ) {
        // Distance and anchor are captured from settling before state is replaced, so priming
        // starts from where the camera already is.
        val startDistance = captureDistance(settling)
        val startAnchor = captureAnchor(settling)
        // Stale anchor and paused free-3d transitions would fight the new priming, so both are
        // dropped.
        anchorTransition = null
        pausedFree3dTransition = null
        state = State.PrimingCamera(
            pokemonUuid = settling.pokemonUuid,
            vehicleUuid = vehicle.method_5667(),
            restoreCameraType = settling.restoreCameraType,
            startDistance = startDistance,
            targetDistance = framedTargetDistance(vehicle, emptyList()),
            startAnchor = startAnchor,
            remainingTicks = settling.remainingTicks - 1,
            distanceSampled = false,
            anchorSampled = false,
            modelDiagonals = emptyList(),
            lastModelSampleTick = null,
            lastModelSamplingAttemptTick = null,
            samplingTicks = 0,
            free3d = settling.free3d,
        )
        switchCameraType(client, class_5498.field_26665)
    }

    private fun framedTargetDistance(vehicle: PokemonEntity, sampledDiagonals: List<Float>): DistanceOrigin.Target =
        targetDistance(PokemonModelFraming.estimateTargetDistance(vehicle, sampledDiagonals), multiplierFor(vehicle))

    private fun targetDistance(automaticDistance: Float, multiplierHundredths: Int): DistanceOrigin.Target =
        DistanceOrigin.Target(
            automaticDistance = automaticDistance,
            distance = PokemonModelFraming.applyMultiplier(automaticDistance, multiplierHundredths)
        )

    private fun multiplierFor(vehicle: PokemonEntity): Int =
        CameraDistanceProfiles.multiplierHundredths(vehicle.pokemon)

    /**
     * Used when no vehicle is framed; both fields are 4.0 because no multiplier applies.
     */
    private fun defaultTargetDistance(): DistanceOrigin.Target = DistanceOrigin.Target(
        automaticDistance = 4.0f,
        distance = 4.0f
    )

    private fun synchronizeMountedDistanceProfile(client: class_310) {
        if (!cameraEnabled(client)) {
            clearMountedDistanceProfile()
            return
        }

        val vehicle = controlledMountedPokemon(client)
        val level = client.field_1687
        if (vehicle == null || level == null) {
            clearMountedDistanceProfile()
            return
        }

        val identity = CameraDistanceProfiles.identity(vehicle.pokemon)
        if (identity == null) {
            clearMountedDistanceProfile()
            return
        }

        val frozenCinematicAutomatic = frozenAutomaticDistanceFor(state, vehicle)
        val current = mountedDistanceProfile
        if (current != null && current.matches(level, vehicle, identity)) {
            var updated = current
            // While a cinematic on this vehicle holds a frozen automatic distance, the profile is
            // snapped to it at once and sampling stops, so both cameras agree.
            if (frozenCinematicAutomatic != null && (!current.samplingComplete || current.targetDistance.automaticDistance != frozenCinematicAutomatic)) {
                updated = retargetMountedProfile(
                    current,
                    frozenCinematicAutomatic,
                    current.multiplierHundredths,
                    immediate = true
                ).copy(samplingComplete = true)
            }
            // Advance the 12-tick settle only while the game runs outside first person
            if (!client.method_1493() && !client.field_1690.method_31044().method_31034() && updated.elapsedTicks < RETARGET_TICKS) {
                updated = updated.copy(elapsedTicks = updated.elapsedTicks + 1)
            }
            mountedDistanceProfile = updated
            return
        }

        val identityChanged = current != null && current.matchesVehicle(level, vehicle) && current.identity != identity
        val transitionStart = if (identityChanged) {
            // When the same vehicle changes identity, the new profile starts from the last finite
            // resolved distance, preferring the cinematic one, so the camera eases over instead of
            // jumping.
            lastResolvedDistance?.takeIf { abs(it) <= Float.MAX_VALUE }
                ?: lastResolvedMountedDistance?.takeIf { abs(it) <= Float.MAX_VALUE }
        } else {
            null
        }
        // An active cinematic on this vehicle was framed for the old identity, so it is dropped
        // along with its resolved distance and anchor state.
        if (identityChanged && matchesControlledVehicle(state, vehicle)) {
            state = State.Idle
            lastResolvedDistance = null
            lastResolvedAnchor = null
            lastResolvedAnchorFrame = null
            anchorTransition = null
        }
        // The most recent pending request that can hold a handoff wins, because LinkedHashMap
        // keeps insertion order and lastOrNull scans from the end.
        val pendingHandoffDistance = pendingRequests.values.lastOrNull { pending ->
            pending.canHoldCameraHandoff() && (pending.holdsProfileFrom(vehicle) || pending.expectedPokemonUuid == vehicle.pokemon.uuid && pending.sourceVehicleUuid != vehicle.method_5667())
        }?.requestStartDistance
        // A cinematic distance is only reused when no profile existed before
        val reusableCinematicAutomatic = frozenCinematicAutomatic.takeIf { current == null }
        val automaticDistance = reusableCinematicAutomatic
            ?: PokemonModelFraming.estimateTargetDistance(vehicle, emptyList())
        val multiplierHundredths = multiplierFor(vehicle)
        val targetDistance = targetDistance(automaticDistance, multiplierHundredths)
        val alreadyFrozen = reusableCinematicAutomatic != null
        // Start priority: identity transition distance, then a pending handoff distance, then the
        // frozen target when reusing a cinematic, else the vanilla distance.
        val origin: DistanceOrigin = transitionStart?.let { DistanceOrigin.Fixed(it) }
            ?: pendingHandoffDistance
            ?: if (alreadyFrozen) targetDistance else DistanceOrigin.Vanilla
        mountedDistanceProfile = MountedDistanceProfile(
            level,
            vehicle.pokemon.uuid,
            vehicle.method_5667(),
            identity,
            multiplierHundredths,
            origin,
            targetDistance,
            elapsedTicks = if (alreadyFrozen) RETARGET_TICKS else 0,
            samplingComplete = alreadyFrozen
        )
        lastResolvedMountedDistance = transitionStart
        lastResolvedMountedAnchorFrame = null
        return
    }

    private fun controlledMountedPokemon(client: class_310): PokemonEntity? {
        val level = client.field_1687 ?: return null
        val player = client.field_1724 ?: return null
        val vehicle = player.method_5854() as? PokemonEntity ?: return null
        // A removed vehicle, one in another level, or one not controlled by this player yields no
        // profile.
        return if (vehicle.method_31481() || vehicle.method_37908() !== level || vehicle.method_5642() !== player) {
            null
        } else {
            vehicle
        }
    }

    private fun currentMountedProfile(client: class_310): MountedDistanceProfile? {
        return controlledMountedPokemon(client)?.let { vehicle -> currentMountedProfile(client, vehicle) }
    }

    private fun currentMountedProfile(client: class_310, vehicle: PokemonEntity): MountedDistanceProfile? {
        val level = client.field_1687 ?: return null
        val identity = CameraDistanceProfiles.identity(vehicle.pokemon) ?: return null
        val profile = mountedDistanceProfile ?: return null
        return if (profile.matches(level, vehicle, identity)) profile else null
    }

    private fun mountedProfileVisible(client: class_310): Boolean {
        return !client.field_1690.method_31044().method_31034() && currentMountedProfile(client) != null
    }

    private fun captureMountedProfileDistance(client: class_310): DistanceOrigin? {
        val profile = currentMountedProfile(client) ?: return null
        // The start of a new ease is the last finite resolved mounted distance if known, otherwise
        // wherever the current ease is: its target once 12 ticks have passed, else its start.
        return lastResolvedMountedDistance?.takeIf { abs(it) <= Float.MAX_VALUE }?.let { DistanceOrigin.Fixed(it) }
            ?: if (profile.elapsedTicks >= RETARGET_TICKS) profile.targetDistance else profile.startDistance
    }

    private fun resolveMountedProfileDistance(
        profile: MountedDistanceProfile?,
        vanillaPhysicalDistance: Float,
        partialTick: Float
    ): Float? {
        if (profile == null) return null
        // After 12 ticks the target is used directly; before that, start and target are blended by
        // retargetProgress over the 12-tick window.
        val resolved = if (profile.elapsedTicks >= RETARGET_TICKS) {
            profile.targetDistance.resolve(vanillaPhysicalDistance)
        } else {
            interpolate(
                profile.startDistance.resolve(vanillaPhysicalDistance),
                profile.targetDistance.resolve(vanillaPhysicalDistance),
                retargetProgress(profile.elapsedTicks, partialTick)
            )
        }
        // NaN, infinite or negative results are rejected with null.
        return resolved.takeIf { abs(it) <= Float.MAX_VALUE && it >= 0f }
    }

    private fun retargetMountedProfile(
        profile: MountedDistanceProfile,
        automaticDistance: Float,
        multiplierHundredths: Int,
        immediate: Boolean = false
    ): MountedDistanceProfile {
        val nextTarget = targetDistance(automaticDistance, multiplierHundredths)
        // An unchanged target and multiplier return the same profile, so a running ease is not
        // restarted.
        if (nextTarget == profile.targetDistance && multiplierHundredths == profile.multiplierHundredths) {
            return profile
        }
        val capturedStart: DistanceOrigin = lastResolvedMountedDistance?.takeIf { abs(it) <= Float.MAX_VALUE }?.let { DistanceOrigin.Fixed(it) }
            ?: if (profile.elapsedTicks >= RETARGET_TICKS) profile.targetDistance else profile.startDistance
        return profile.copy(
            multiplierHundredths = multiplierHundredths,
            startDistance = if (immediate) nextTarget else capturedStart,
            targetDistance = nextTarget,
            elapsedTicks = if (immediate) RETARGET_TICKS else 0,
        )
    }

    private fun retargetMountedProfileFromCinematicDistance() {
        val profile = mountedDistanceProfile ?: return
        // With no finite resolved distance from either camera the profile is left unchanged.
        val resolved = lastResolvedDistance?.takeIf { abs(it) <= Float.MAX_VALUE }
            ?: (lastResolvedMountedDistance?.takeIf { abs(it) <= Float.MAX_VALUE } ?: return)
        // If the cinematic ended exactly on the profile target, the profile is treated as settled;
        // otherwise it eases from the cinematic distance over 12 ticks.
        mountedDistanceProfile = if (resolved == profile.targetDistance.distance) {
            profile.copy(startDistance = profile.targetDistance, elapsedTicks = RETARGET_TICKS)
        } else {
            profile.copy(startDistance = DistanceOrigin.Fixed(resolved), elapsedTicks = 0)
        }
        lastResolvedMountedDistance = resolved
    }

    private fun frozenAutomaticDistanceFor(current: State, vehicle: PokemonEntity): Float? {
        return when (current) {
            is State.Entering -> current.targetDistance.automaticDistance.takeIf { current.matches(vehicle) }
            is State.Holding -> current.targetDistance.automaticDistance.takeIf { current.matches(vehicle) }
            is State.Retargeting -> current.targetDistance.automaticDistance.takeIf { current.matches(vehicle) }
            is State.AwaitingVehicle, is State.SettlingMount, is State.PrimingCamera, is State.AwaitingReplacement, is State.Exiting, is State.RestoringFront, State.Idle -> null
        }
    }

    private fun markMountedProfileSamplingAttempt(
        client: class_310,
        entity: PokemonEntity
    ): Boolean {
        val profile = currentMountedProfile(client, entity) ?: return false
        if (profile.samplingComplete) return false

        val level = client.field_1687 ?: return false
        val sampleTick = level.method_8510()
        // Only one sampling attempt per level tick is counted; a repeat in the same tick returns
        // false.
        if (profile.lastSamplingAttemptTick == sampleTick) return false

        // Give up sampling after six attempts and finalize with what was collected
        if (profile.samplingAttempts >= MOUNTED_MODEL_SAMPLING_ATTEMPTS) {
            finalizeMountedProfile(entity, profile)
            return false
        }

        mountedDistanceProfile = profile.copy(
            lastSamplingAttemptTick = sampleTick,
            samplingAttempts = profile.samplingAttempts + 1
        )
        return true
    }

    private fun acceptMountedProfileSample(
        client: class_310,
        entity: PokemonEntity,
        visualDiagonal: Float,
        sampleTick: Long
    ) {
        val profile = currentMountedProfile(client, entity) ?: return
        if (profile.samplingComplete) return

        // At most one sample per tick, three samples in total
        if (profile.lastModelSampleTick == sampleTick || profile.modelDiagonals.size >= PokemonModelFraming.REQUIRED_SAMPLES) {
            return
        }

        val samples = profile.modelDiagonals + visualDiagonal
        val sampled = profile.copy(
            modelDiagonals = samples,
            lastModelSampleTick = sampleTick
        )
        // The third sample finalizes the profile, estimating the automatic distance from all three
        // diagonals.
        if (samples.size >= PokemonModelFraming.REQUIRED_SAMPLES) {
            finalizeMountedProfile(entity, sampled)
        } else {
            mountedDistanceProfile = sampled
        }
    }

    private fun finalizeMountedProfile(entity: PokemonEntity, profile: MountedDistanceProfile) {
        // Finalizing only applies while the stored profile still belongs to the same vehicle and
        // Pokémon; a profile replaced meanwhile is left alone.
        if (mountedDistanceProfile?.vehicleUuid == profile.vehicleUuid && mountedDistanceProfile?.pokemonUuid == profile.pokemonUuid) {
            val automaticDistance = PokemonModelFraming.estimateTargetDistance(entity, profile.modelDiagonals)
            // Finalizing eases from the current distance to the sampled target rather than
            // snapping.
            mountedDistanceProfile = retargetMountedProfile(
                profile,
                automaticDistance,
                profile.multiplierHundredths
            ).copy(samplingComplete = true)
            return
        }
    }

    /**
     * The resolved mounted distance and anchor frame are cleared with the profile so a later
     * profile never eases from stale values.
     */
    private fun clearMountedDistanceProfile() {
        mountedDistanceProfile = null
        lastResolvedMountedDistance = null
        lastResolvedMountedAnchorFrame = null
    }

    private fun pendingCameraHandoff(): PendingRequest? {
        return pendingRequests.values.lastOrNull(PendingRequest::canHoldCameraHandoff)
    }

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
            val resolved = pending.startAnchor?.resolve(client, free3d = free3dOf(state))
            // Falls back to the last rendered anchor, but only a finite one, so a NaN or infinite
            // vector never becomes the start of a handoff.
            return resolved ?: lastResolvedAnchor?.takeIf { it.isFiniteVector() } ?: vanillaAnchor
        }

        // Without a shared profile, the start anchor is resolved as a non-free-3D frame.
        return pending.startAnchor?.resolve(client, free3d = false) ?: vanillaAnchor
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
        lostVehicleUuid: UUID,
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
                remainingTicks = 40,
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
                state = State.RestoringFront(elapsedTicks = 0)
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
            ?: captureAnchor(current)?.resolve(client, free3d = false)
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
                elapsedTicks = 0,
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
        return rideEye.takeIf { it.method_1025(player.method_19538()) <= MAX_REFERENCE_DISTANCE_SQUARED }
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
        val lengthSquared = orientation.lengthSquared()
        // A near-zero or non-finite quaternion cannot be normalized meaningfully, so it is treated
        // as having no orientation.
        if (!lengthSquared.isFinite() || lengthSquared <= 1.0E-8f) return null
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

    private data class AnchorFrame(
        val worldAnchor: class_243,
        val referenceDelta: class_243? = null,
        val localDelta: class_243? = null,
        val referenceKey: AnchorReferenceKey? = null,
    )

    private data class AnchorReferenceKey(
        val level: class_638,
        val playerUuid: UUID,
        val vehicleUuid: UUID?,
        val pokemonUuid: UUID?,
    ) {
        fun matches(other: AnchorReferenceKey): Boolean {
            // The level is compared by identity, so a world reload produces a key that no longer
            // matches even with the same UUIDs.
            return level === other.level &&
                playerUuid == other.playerUuid &&
                vehicleUuid == other.vehicleUuid &&
                pokemonUuid == other.pokemonUuid
        }
    }

    private data class AnchorReferenceSnapshot(
        val key: AnchorReferenceKey,
        val position: class_243?,
    )

    private fun restoreTypeOf(current: State): class_5498? {
        return when (current) {
            is State.Idle -> null
            is State.AwaitingVehicle -> current.restoreCameraType
            is State.SettlingMount -> current.restoreCameraType
            is State.PrimingCamera -> current.restoreCameraType
            is State.Entering -> current.restoreCameraType
            is State.Holding -> current.restoreCameraType
            is State.Retargeting -> current.restoreCameraType
            is State.AwaitingReplacement -> current.restoreCameraType
            is State.Exiting -> current.restoreCameraType
            is State.RestoringFront -> null
        }
    }

    /**
     * Every state except Idle owns the camera distance, including RestoringFront, which has no
     * restore type.
     */
    private fun controlsDistance(current: State): Boolean = current !is State.Idle

    private fun requiredCameraType(current: State): class_5498? {
        return when (current) {
            is State.PrimingCamera -> class_5498.field_26665
            is State.Entering -> class_5498.field_26665
            is State.Holding -> class_5498.field_26665
            is State.Retargeting -> class_5498.field_26665
            is State.AwaitingReplacement -> class_5498.field_26665
            is State.Exiting -> class_5498.field_26665
            is State.AwaitingVehicle -> current.takeIf { it.holdingCamera }?.let { class_5498.field_26665 }
            is State.SettlingMount -> current.takeIf { it.holdingCamera }?.let { class_5498.field_26665 }
            is State.RestoringFront -> class_5498.field_26666
            State.Idle -> null
        }
    }

    private fun switchCameraType(client: class_310, next: class_5498) {
        val previous = client.field_1690.method_31044()
        if (previous == next) return

        client.field_1690.method_31043(next)
        // The camera entity only changes when switching between first and third person.
        if (previous.method_31034() != next.method_31034()) {
            client.field_1773.method_3167(if (next.method_31034()) client.field_1719 else null)
        }
        // Renderers are refreshed after every real change; an unchanged type returns early and
        // skips it.
        client.field_1769.method_3292()
    }

    private fun transitionProgress(elapsedTicks: Int, partialTick: Float): Float {
        // Entering and exiting last 16 ticks; partialTick keeps the motion smooth between ticks,
        // e.g. 8 ticks plus 0.5 gives 0.53.
        return ((elapsedTicks + partialTick) / TRANSITION_TICKS).coerceIn(0f, 1f)
    }

    private fun retargetProgress(elapsedTicks: Int, partialTick: Float): Float {
        // Retargeting uses a shorter 12-tick window.
        return ((elapsedTicks + partialTick) / RETARGET_TICKS).coerceIn(0f, 1f)
    }

    private fun interpolate(start: Float, end: Float, progress: Float): Float {
        return start + (end - start) * cinematicEase(progress)
    }

    // Ease-out curve: starts fast and levels off flat at 1.
    private fun cinematicEase(progress: Float): Float {
        val clamped = progress.coerceIn(0f, 1f)
        // Example: progress 0.5 gives 0.75 - 0.0625 = 0.6875; at 1 the slope 1.5 - 1.5p² reaches
        // zero, so the curve ends flat at exactly 1.
        return 1.5F * clamped - 0.5F * clamped * clamped * clamped
    }

    /**
     * NaN fails every comparison and abs of an infinity exceeds MAX_VALUE, so each check rejects
     * both NaN and infinite components.
     */
    private fun class_243.isFiniteVector(): Boolean {
        return abs(field_1352).let { it <= Double.MAX_VALUE } &&
            abs(field_1351).let { it <= Double.MAX_VALUE } &&
            abs(field_1350).let { it <= Double.MAX_VALUE }
    }

    // Resolves the anchor relative to the current reference when it still matches;
    // otherwise falls back to the last resolved anchor or the stored world anchor.
    private fun AnchorFrame.resolve(client: class_310, free3d: Boolean): class_243? {
        val currentReference = currentAnchorReferenceSnapshot(client)
        val referenceKey = this.referenceKey
        if (
            referenceKey != null &&
            currentReference != null &&
            referenceKey.matches(currentReference.key)
        ) {
            // With a matching reference but no position yet, reuse the last anchor this controller
            // resolved before the stored world anchor, so the view does not jump back to where the
            // anchor was first captured.
            val referencePosition = currentReference.position
                ?: return lastResolvedAnchor?.takeIf { it.isFiniteVector() }
                    ?: this.worldAnchor.takeIf { it.isFiniteVector() }
            if (free3d) {
                val orientation = currentRenderOrientation(client)
                    ?: return lastResolvedAnchor?.takeIf { it.isFiniteVector() }
                        ?: this.worldAnchor.takeIf { it.isFiniteVector() }
                // A stored local offset wins; otherwise the world-space offset is rotated into the
                // current orientation's local frame once, and the result is rotated back out
                // below.
                val localDelta = this.localDelta
                    ?: this.referenceDelta?.let { inverseTransform(orientation, it) }
                    ?: return lastResolvedAnchor?.takeIf { it.isFiniteVector() }
                        ?: this.worldAnchor.takeIf { it.isFiniteVector() }
                return transform(orientation, localDelta)
                    ?.let(referencePosition::method_1019)
                    ?: (lastResolvedAnchor?.takeIf { it.isFiniteVector() }
                        ?: this.worldAnchor.takeIf { it.isFiniteVector() })
            }
            val delta = this.referenceDelta
            return if (delta != null) {
                // No fallback to the last anchor here: a non-finite sum yields null, unlike the
                // free3d branch.
                referencePosition.method_1019(delta).takeIf { it.isFiniteVector() }
            } else {
                this.worldAnchor.takeIf { it.isFiniteVector() }
            }
        }

        return this.worldAnchor.takeIf { it.isFiniteVector() }
    }

    /**
     * Same test as isFiniteVector: a NaN or infinite component makes the comparison false and the
     * quaternion is rejected.
     */
    private fun isFiniteQuaternion(quaternion: Quaternionf): Boolean {
        return abs(quaternion.x) <= Float.MAX_VALUE &&
            abs(quaternion.y) <= Float.MAX_VALUE &&
            abs(quaternion.z) <= Float.MAX_VALUE &&
            abs(quaternion.w) <= Float.MAX_VALUE
    }

    /**
     * Either delta may be null to mean no shift in that frame.
     */
    private data class AnchorTransition(
        val worldDelta: class_243? = null,
        val localDelta: class_243? = null,
    )

    // Where a camera distance transition starts from or heads to.
    private sealed interface DistanceOrigin {
        /**
         * Vanilla distance is passed in at resolve time, so Vanilla origins follow its current
         * value while Zero, Target and Fixed ignore it.
         */
        fun resolve(vanillaDistance: Float): Float

        data object Zero : DistanceOrigin {
            override fun resolve(vanillaDistance: Float): Float = 0f
        }

        data object Vanilla : DistanceOrigin {
            override fun resolve(vanillaDistance: Float): Float = vanillaDistance
        }

        data class Target(
            val automaticDistance: Float,
            val distance: Float,
        ) : DistanceOrigin {
            override fun resolve(vanillaDistance: Float): Float = distance

            /**
             * Recomputes distance from the unscaled automatic distance, so repeated multiplier
             * changes never compound on an already scaled value.
             */
            fun withMultiplier(multiplierHundredths: Int): Target =
                copy(
                    automaticDistance = automaticDistance,
                    distance = PokemonModelFraming.applyMultiplier(automaticDistance, multiplierHundredths),
                )
        }

        data class Fixed(
            val distance: Float,
        ) : DistanceOrigin {
            override fun resolve(vanillaDistance: Float): Float = distance
        }
    }

    private data class MountedDistanceProfile(
        val level: class_638,
        val pokemonUuid: UUID,
        val vehicleUuid: UUID,
        val identity: CameraDistanceProfiles.Identity,
        val multiplierHundredths: Int,
        val startDistance: DistanceOrigin,
        val targetDistance: DistanceOrigin.Target,
        val elapsedTicks: Int,
        val modelDiagonals: List<Float> = emptyList(),
        val lastModelSampleTick: Long? = null,
        val lastSamplingAttemptTick: Long? = null,
        val samplingAttempts: Int = 0,
        val samplingComplete: Boolean = false,
    ) {
        /**
         * Also requires the same distance identity, so a changed identity invalidates the profile
         * even when the vehicle still matches.
         */
        fun matches(currentLevel: class_638, vehicle: PokemonEntity, currentIdentity: CameraDistanceProfiles.Identity): Boolean =
            matchesVehicle(currentLevel, vehicle) && identity == currentIdentity

        /**
         * A profile belongs to one client level instance (compared by identity, not equality) and
         * one vehicle entity carrying one Pokémon; a new level, entity or Pokémon means the
         * profile is stale.
         */
        fun matchesVehicle(currentLevel: class_638, vehicle: PokemonEntity): Boolean =
            level === currentLevel &&
                vehicle.method_5667() == vehicleUuid &&
                vehicle.pokemon.uuid == pokemonUuid
    }

    /**
     * Sealed so every transition is checked exhaustively; the camera is either idle, priming, or
     * entering, never two at once.
     */
    // States of the camera state machine; each mounted state is tied to one Pokemon and its vehicle entity.
    /**
     * Camera transition state; only one phase at a time, with tick counters advancing from the
     * moment the phase began.
     */
    private sealed interface State {
        data object Idle : State

        /**
         * Holds the camera type to restore and the starting distance and anchor, while
         * remainingTicks bounds how long the wait may last.
         */
        data class AwaitingVehicle(
            val expectedPokemonUuid: UUID,
            val expectedEntityUuid: UUID,
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val startAnchor: AnchorFrame?,
            val remainingTicks: Int,
            val holdingCamera: Boolean,
            val fallbackTargetDistance: DistanceOrigin.Target,
            val mountHandlerObserved: Boolean,
            val passengerAddedObserved: Boolean,
            val nativeMountSynchronized: Boolean,
            val free3d: Boolean,
        ) : State {
            /**
             * A null vehicle never matches.
             */
            fun matches(vehicle: PokemonEntity?): Boolean {
                val currentVehicle = vehicle ?: return false
                // Both UUIDs must match, the entity's and its Pokemon's, so a different entity
                // carrying the same Pokemon, or a reused entity, is rejected.
                return currentVehicle.method_5667() == expectedEntityUuid &&
                    currentVehicle.pokemon.uuid == expectedPokemonUuid
            }

            // Ready once every mount signal has arrived and the passenger is seated as the vehicle's first rider.
            fun isReady(vehicle: PokemonEntity?, passenger: class_1297): Boolean =
                mountHandlerObserved &&
                    passengerAddedObserved &&
                    nativeMountSynchronized &&
                    matches(vehicle) &&
                    vehicle?.method_5642() === passenger &&
                    vehicle?.getSeatForPassenger(passenger) != null
        }

        /**
         * Keeps the same restore and start data after the vehicle is confirmed, so the camera can
         * still be returned or eased from where it began.
         */
        data class SettlingMount(
            val pokemonUuid: UUID,
            val vehicleUuid: UUID,
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val startAnchor: AnchorFrame?,
            val remainingTicks: Int,
            val holdingCamera: Boolean,
            val fallbackTargetDistance: DistanceOrigin.Target,
            val free3d: Boolean,
        ) : State {
            fun matches(vehicle: PokemonEntity?): Boolean {
                val currentVehicle = vehicle ?: return false
                return currentVehicle.method_5667() == vehicleUuid &&
                    currentVehicle.pokemon.uuid == pokemonUuid
            }
        }

        data class PrimingCamera(
            val pokemonUuid: UUID,
            val vehicleUuid: UUID,
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val targetDistance: DistanceOrigin.Target,
            val startAnchor: AnchorFrame?,
            val remainingTicks: Int,
            val distanceSampled: Boolean,
            val anchorSampled: Boolean,
            val modelDiagonals: List<Float>,
            val lastModelSampleTick: Long?,
            val lastModelSamplingAttemptTick: Long?,
            val samplingTicks: Int,
            val free3d: Boolean,
        ) : State {
            fun matches(vehicle: PokemonEntity?): Boolean {
                if (vehicle == null) return false
                // Both ids must match: the entity id alone could be reused by a different Pokémon
                // after a resend, and the Pokémon id alone could follow it onto a new entity, so
                // either change ends the priming.
                return vehicle.method_5667() == vehicleUuid && vehicle.pokemon.uuid == pokemonUuid
            }
        }

        data class Entering(
            val pokemonUuid: UUID,
            val vehicleUuid: UUID,
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val targetDistance: DistanceOrigin.Target,
            val startAnchor: AnchorFrame?,
            val free3d: Boolean,
            val elapsedTicks: Int,
        ) : State {
            /**
             * A null vehicle never matches, so dismounting drops the entering transition.
             */
            fun matches(vehicle: PokemonEntity?): Boolean {
                if (vehicle == null) return false
                return vehicle.method_5667() == vehicleUuid && vehicle.pokemon.uuid == pokemonUuid
            }
        }

        /**
         * Kept at the target distance; restoreCameraType is the camera type to return to when
         * leaving this state.
         */
        data class Holding(
            val pokemonUuid: UUID,
            val vehicleUuid: UUID,
            val restoreCameraType: class_5498,
            val targetDistance: DistanceOrigin.Target,
            val free3d: Boolean,
        ) : State {
            /**
             * Both the vehicle entity UUID and the Pokemon UUID must match, so a different Pokemon
             * in the same entity or the same Pokemon in a new entity does not count as the held
             * ride.
             */
            fun matches(vehicle: PokemonEntity?): Boolean =
                vehicle != null && vehicle.method_5667() == vehicleUuid && vehicle.pokemon.uuid == pokemonUuid
        }

        /**
         * Carries the starting distance and a tick counter so the camera can move from
         * startDistance toward targetDistance over elapsed ticks.
         */
        data class Retargeting(
            val pokemonUuid: UUID,
            val vehicleUuid: UUID,
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val targetDistance: DistanceOrigin.Target,
            val free3d: Boolean,
            val elapsedTicks: Int,
        ) : State {
            fun matches(vehicle: PokemonEntity?): Boolean =
                vehicle != null && vehicle.method_5667() == vehicleUuid && vehicle.pokemon.uuid == pokemonUuid
        }

        // Keeps the camera in place for a while after the ridden Pokemon's entity was lost.
        data class AwaitingReplacement(
            val restoreCameraType: class_5498,
            val heldDistance: DistanceOrigin,
            val heldTargetDistance: DistanceOrigin.Target,
            val heldAnchor: AnchorFrame?,
            val lostPokemonUuid: UUID,
            val lostVehicleUuid: UUID,
            val free3d: Boolean,
            val remainingTicks: Int,
        ) : State {
            /**
             * Compares against the lost ride's UUIDs; a fresh entity for the same Pokemon gets a
             * different entity UUID and fails this check.
             */
            fun matchesLostVehicle(vehicle: PokemonEntity?): Boolean =
                vehicle != null && vehicle.method_5667() == lostVehicleUuid && vehicle.pokemon.uuid == lostPokemonUuid
        }
        data class RestoringFront(val elapsedTicks: Int) : State
        /**
         * Holds the camera type and starting distance and anchor so the exit can return to them; a
         * null anchor means none was captured.
         */
        data class Exiting(
            val restoreCameraType: class_5498,
            val startDistance: DistanceOrigin,
            val startAnchor: AnchorFrame?,
            val elapsedTicks: Int,
        ) : State
    }

    private data class PausedFree3dTransition(
        val pokemonUuid: UUID,
        val vehicleUuid: UUID,
        val startDistance: DistanceOrigin,
        val startAnchor: AnchorFrame?,
        val missingTicks: Int,
    ) {
        /**
         * Only the Pokémon and vehicle UUIDs are compared. Distance, anchor and missingTicks are
         * ignored, so a paused transition resumes however long it was missing.
         */
        fun matches(current: State.Entering): Boolean =
            pokemonUuid == current.pokemonUuid &&
                vehicleUuid == current.vehicleUuid
    }

    /**
     * Every optional field defaults to null or false. A request built only from the required
     * fields therefore has no profile and no source vehicle.
     */
    private data class PendingRequest(
        val expectedPokemonUuid: UUID,
        val restoreCameraType: class_5498,
        val visualCameraType: class_5498,
        val startAnchor: AnchorFrame?,
        val requestStartDistance: DistanceOrigin,
        val profileStartDistance: DistanceOrigin? = null,
        val sourcePokemonUuid: UUID? = null,
        val sourceVehicleUuid: UUID? = null,
        val sourceReferenceKey: AnchorReferenceKey? = null,
        val mountHandlerEntityUuid: UUID? = null,
        val passengerAddedEntityUuid: UUID? = null,
        val nativeSynchronizedEntityUuid: UUID? = null,
        val nativeFree3d: Boolean = false,
    ) {
        /**
         * Both the vehicle entity UUID and its Pokémon UUID must match, so a different entity
         * carrying the same Pokémon does not count. A request with no profile start distance never
         * holds one.
         */
        fun holdsProfileFrom(vehicle: PokemonEntity): Boolean =
            profileStartDistance != null &&
                sourceVehicleUuid == vehicle.method_5667() &&
                sourcePokemonUuid == vehicle.pokemon.uuid

        /** True when a profile came from a source vehicle, or when there is no source vehicle and the visual camera is not third person front. */
        fun canHoldCameraHandoff(): Boolean =
            profileStartDistance != null && sourceVehicleUuid != null ||
                    (sourceVehicleUuid == null &&
                            visualCameraType != class_5498.field_26666)

        /** The anchor may be refreshed only while the handoff can be held and the source reference key matches. */
        fun canRefreshAnchorFrom(referenceKey: AnchorReferenceKey): Boolean =
            canHoldCameraHandoff() &&
                sourceReferenceKey?.matches(referenceKey) == true
    }

    data class TargetRefreshResult(
        val updated: Boolean,
        val visibleNow: Boolean,
    )
}
